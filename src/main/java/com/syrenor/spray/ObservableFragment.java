package com.syrenor.spray;

import android.os.Bundle;
import android.view.View;

import com.syrenor.spray.util.AnalyticsProvider;
import com.google.inject.Inject;
import com.trello.rxlifecycle.components.support.RxFragment;

import roboguice.RoboGuice;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

/**
 * Support fragment with RoboGuice injection (@Inject in onCreate, @InjectView in onViewCreated)
 * and rxlifecycle binding.
 */
public class ObservableFragment extends RxFragment {

    @Inject
    protected AnalyticsProvider analyticsProvider;

    /**
     * True between onResume and onPause; starts false.
     */
    protected final BehaviorSubject<Boolean> isResumed = BehaviorSubject.create(false);

    /**
     * The observable stops emitting at the lifecycle event matching the one it was bound in, e.g.
     * at onDestroy when bound in onCreate. Its items arrive on the main thread, after the call
     * that bound it has returned, since the fragments touch their views with them.
     */
    public <T> Observable<T> bindToLifecycle(Observable<T> observable) {
        return observable.onBackpressureBuffer().observeOn(AndroidSchedulers.mainThread())
                .compose(this.<T>bindToLifecycle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed.onNext(true);
    }

    @Override
    public void onPause() {
        isResumed.onNext(false);
        super.onPause();
    }
}
