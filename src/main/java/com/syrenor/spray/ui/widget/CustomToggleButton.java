/*
 * Abstract base for buttons that switch an ON/OFF state for a given user. The button starts
 * disabled in LOADING. loadStatusWithUser stores the user and calls the subclass's loadStatus,
 * which ends in onStatusLoaded to set the state, enable the button and show it. Each click
 * disables the button and calls turnOff or turnOn, and the subclass re-enables it when that work
 * completes.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.syrenor.spray.ObservableActivity;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.sqlite.models.User;
import com.google.inject.Inject;

import rx.Observable;

/**
 * A common class for buttons that toggles a status.
 */

public abstract class CustomToggleButton extends Button implements View.OnClickListener {

    @Inject
    protected CurrentUser currentUser;

    protected CurrentStatus currentStatus = CurrentStatus.LOADING;
    protected User user;
    /**
     * Filled by subclasses with the value loaded from currentUser, as distinct from user, the
     * profile the button acts on.
     */
    protected User currentUserValue;

    public CustomToggleButton(Context context) {
        super(context);
        init();
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CurrentUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(CurrentUser currentUser) {
        this.currentUser = currentUser;
    }

    public void loadStatusWithUser(User user){

        this.user = user;

        loadStatus();
    }

    /**
     * These abstract methods are package-private, so subclasses must live in this package.
     */
    abstract void loadStatus();

    @Override
    public void onClick(View v) {

        // Disabled first so that repeated taps cannot start a second request. In LOADING no case
        // matches, and the button stays disabled.
        setEnabled(false);

        switch (currentStatus) {
            case ON:

                turnOff();

                break;
            case OFF:

                turnOn();

                break;
        }
    }

    abstract void turnOn();

    abstract void turnOff();

    abstract void updateButtonText();

    protected void init() {
        setEnabled(false);
        setOnClickListener(this);
    }

    protected <T> Observable<T> bindToLifecycle(Observable<T> observable) {
        // Requires the view's context to be an ObservableActivity, because any other context makes
        // the cast throw ClassCastException.
        return ((ObservableActivity) getContext()).bindToLifecycle(observable);
    }

    protected void onStatusLoaded(boolean isFollowed) {
        currentStatus = isFollowed ? CurrentStatus.ON : CurrentStatus.OFF;
        setEnabled(true);
        updateButtonText();
        setVisibility(VISIBLE);
    }

    public enum CurrentStatus {
        LOADING, ON, OFF
    }
}
