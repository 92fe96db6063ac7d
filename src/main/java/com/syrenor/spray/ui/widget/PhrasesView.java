/*
 * Lists phrases fetched by a cloud call in a vertical RecyclerView and reports the trimmed text of
 * a tapped phrase to an IPhraseHandler. Each constructor injects members before init, which builds
 * the list and starts CloudCode.getHints. That call's callback hands a non-null result to
 * onDataLoaded, which creates the adapter with the injected phraseLayout. Only the constructor
 * taking a handler sets phraseHandler, so views built from XML or by the other constructors ignore
 * taps.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.syrenor.spray.api.parse.CloudCode;
import com.syrenor.spray.api.parse.DictStarter;
import com.syrenor.spray.ui.dialogs.PhraseLayout;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.google.inject.Inject;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.Comparator;
import java.util.List;

import roboguice.RoboGuice;

public class PhrasesView extends FrameLayout implements View.OnClickListener {

    /**
     * Injected in each constructor before init, because the loading that init starts ends in
     * onDataLoaded passing this layout to the adapter.
     */
    @Inject
    private PhraseLayout phraseLayout;
    private RecyclerView recyclerView;

    public interface IPhraseHandler {
        void onPhraseSelected(String phraseString);
    }

    private IPhraseHandler phraseHandler = null;

    private RecyclingListAdapter adapter = null;


    public PhrasesView(Context context) {
        super(context);
        RoboGuice.getInjector(getContext()).injectMembers(this);
        init();
    }


    public PhrasesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RoboGuice.getInjector(getContext()).injectMembers(this);
        init();
    }


    public PhrasesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        RoboGuice.getInjector(getContext()).injectMembers(this);
        init();
    }

    public PhrasesView(Context context, IPhraseHandler phraseHandler) {
        super(context);
        RoboGuice.getInjector(getContext()).injectMembers(this);
        this.phraseHandler = phraseHandler;
        init();
    }

    /**
     * Creates the list view and starts loading data into its adapter
     */
    private void init() {
        recyclerView = new RecyclerView(getContext());
        addView(recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        loadData();
    }

    /**
     * Loads the hints through a cloud function call
     */
    private void loadData() {
        // A failed call (e non-null) is dropped silently, so the list keeps no adapter and shows
        // no rows that could be tapped.
        CloudCode.getHints(new FunctionCallback<List<DictStarter>>() {
            @Override
            public void done(List<DictStarter> list, ParseException e) {
                if (e == null) {
                    onDataLoaded(list);
                }
            }
        }, getContext());
    }

    /**
     * Executed when data loading is completed. Fills the adapter with the loaded data
     */
    private void onDataLoaded(List<DictStarter> list) {
        if (list != null) {
            // The comparator casts both items to DictStarter and ranks them by getCreatedAt, so an
            // earlier creation date compares lower.
            adapter = new RecyclingListAdapter(new Comparator<Object>() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    DictStarter dictStarter1 = (DictStarter) lhs;
                    DictStarter dictStarter2 = (DictStarter) rhs;
                    return dictStarter1.getCreatedAt().compareTo(dictStarter2.getCreatedAt());
                }
            }, phraseLayout);
            adapter.addAll(list);
            // Registers this view as the adapter's click listener; onClick expects the clicked
            // view to be a direct child of recyclerView.
            adapter.setClickListener(this);
            recyclerView.setAdapter(adapter);
        }
    }


    @Override
    public void onClick(View v) {
        // getChildPosition maps the clicked row view to its adapter position, which indexes the
        // adapter's items.
        int itemPosition = recyclerView.getChildPosition(v);
        DictStarter item = (DictStarter) adapter.getItemOnPosition(itemPosition);
        if (phraseHandler != null && item != null) {
            // Surrounding whitespace is trimmed before the text reaches the handler.
            phraseHandler.onPhraseSelected(item.getText().trim());
        }
    }

}
