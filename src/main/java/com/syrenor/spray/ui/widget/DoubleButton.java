/*
 * A two-button selector that keeps one of its buttons selected and reports each change of choice
 * to a BehaviorSubject supplied by the caller. currentSelection holds 1 for the left button and 0
 * for the right. A tap on the button that is already selected is ignored; otherwise the new value
 * is emitted and the selected state and text colours are swapped. setStateObservable must be
 * called before the first tap on the unselected button, because onClick pushes to the subject
 * without a null check.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.syrenor.spray.R;

import roboguice.RoboGuice;

import rx.subjects.BehaviorSubject;

public class DoubleButton extends BindToLifecycleFrameView implements View.OnClickListener {
    private Button leftButton;

    private Button rightButton;
    private BehaviorSubject<Integer> changeSubject;

    /**
     * Starts at 1 to match the left button being marked selected in init, and nothing is emitted
     * for this initial value.
     */
    private int currentSelection = 1;

    public DoubleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DoubleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DoubleButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_double_button_fragment, this);
        RoboGuice.getInjector(getContext()).injectMembers(this);

        leftButton = (Button) findViewById(R.id.my_stamps_filter_stamps);
        leftButton.setOnClickListener(this);
        leftButton.setSelected(true);

        rightButton = (Button) findViewById(R.id.my_stamps_filter_locked);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_stamps_filter_stamps:

                if (currentSelection != 1) {
                    currentSelection = 1;
                    changeSubject.onNext(1);

                    leftButton.setSelected(true);
                    rightButton.setSelected(false);

                    // The selected button gets white text and the other gets spray_green.
                    rightButton.setTextColor(getResources().getColor(R.color.spray_green));
                    leftButton.setTextColor(Color.WHITE);
                }
                break;

            case R.id.my_stamps_filter_locked:

                // Example: from the start state, a tap on the right button sets 0 and emits 0, and
                // a second tap on it does nothing.
                if(currentSelection != 0){
                    currentSelection = 0;
                    changeSubject.onNext(0);

                    leftButton.setSelected(false);
                    rightButton.setSelected(true);

                    leftButton.setTextColor(getResources().getColor(R.color.spray_green));
                    rightButton.setTextColor(Color.WHITE);
                }
                break;
        }
    }

    public void setStateObservable(BehaviorSubject<Integer> changeSubject) {
        this.changeSubject = changeSubject;
    }
}
