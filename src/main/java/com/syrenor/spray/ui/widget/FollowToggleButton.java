/*
 * A follow button for a given user, built on CustomToggleButton. loadStatus fetches the value from
 * currentUser, asks followUserSync whether the target user is followed, and hands the first answer
 * to onStatusLoaded. Clicks call followUser or unFollowUser. On success the state and text switch
 * and the returned user is pushed to the change subject. On failure the button is re-enabled, null
 * is pushed and the state stays as it was. followUserSync and the change subject must be set
 * through their setters before loading or clicking.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.syrenor.spray.R;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.business.sync.FollowUserSync;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.util.OnNextSubscriber;

import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * Might be used to follow users
 */

public class FollowToggleButton extends CustomToggleButton {

    /**
     * Receives the user returned by each follow change, or null when the change failed.
     */
    private PublishSubject<User> followChangeSubject;

    private FollowUserSync followUserSync;

    public FollowToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FollowToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FollowToggleButton(Context context) {
        super(context);
    }

    public FollowUserSync getFollowUserSync() {
        return followUserSync;
    }

    public void setFollowUserSync(FollowUserSync followUserSync) {
        this.followUserSync = followUserSync;
    }

    @Override
    void turnOn() {

        // Clicks are enabled only after loadStatus has set currentUserValue, so it is not null
        // here.
        bindToLifecycle(followUserSync.followUser(user, currentUserValue, getContext())).subscribe(new OnNextSubscriber<User>() {
            @Override
            public void next(User userLoaded) {
                setEnabled(true);

                currentStatus = CurrentStatus.ON;
                followChangeSubject.onNext(userLoaded);

                updateButtonText();
            }

            @Override
            public void error(Throwable throwable) {
                super.error(throwable);
                setEnabled(true);
                // The state is not changed and the text is not updated, so the button still offers
                // the same action.
                followChangeSubject.onNext(null);
            }

        });

    }

    @Override
    void turnOff() {

        bindToLifecycle(followUserSync.unFollowUser(user, currentUserValue, getContext())).subscribe(new OnNextSubscriber<User>() {
            @Override
            public void next(User loadedUser) {
                setEnabled(true);

                currentStatus = CurrentStatus.OFF;
                followChangeSubject.onNext(loadedUser);

                updateButtonText();
            }

            @Override
            public void error(Throwable throwable) {
                super.error(throwable);
                setEnabled(true);
                followChangeSubject.onNext(null);
            }

        });
    }

    @Override
    void loadStatus() {


        bindToLifecycle(currentUser.get()).subscribe(new SafeAction(new Action1() {
            @Override
            public void call(Object o) {
                User loadedUser = (User) o;

                // With no value, onStatusLoaded is never called, so the button stays disabled in
                // LOADING.
                if (loadedUser == null) {

                    Log.e("SPRAY", "FollowToggleButton loadStatus current user is null");
                } else {
                    currentUserValue = loadedUser;

                    // first() takes only the initial answer, so later emissions of the follow
                    // status do not reset the state.
                    bindToLifecycle(followUserSync.isUserFollowed(user, currentUserValue)).first().subscribe(new SafeAction(new Action1() {
                        @Override
                        public void call(Object isFollowed) {
                            onStatusLoaded((Boolean) isFollowed);
                        }
                    }));
                }
            }
        }));
    }

    @Override
    void updateButtonText() {

        String textToSet = null;

        switch (currentStatus) {
            case ON:
                textToSet = getContext().getString(R.string.following);

                break;
            case OFF:
                textToSet = getContext().getString(R.string.follow);

                break;
            case LOADING:
                // Shown only if the text is updated before the status has loaded.
                textToSet = "-";
                break;
        }

        setText(textToSet);
    }

    public void setStateObservable(PublishSubject<User> changeSubject) {
        this.followChangeSubject = changeSubject;
    }
}
