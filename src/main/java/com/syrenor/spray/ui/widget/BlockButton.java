/*
 * A toggle button that blocks or unblocks the user it shows through BlockedUserSync. loadStatus
 * first reads the signed-in user into currentUserValue and only then asks whether the shown user
 * is blocked, handing the answer to onStatusLoaded. Turning on or off sends the block or unblock
 * request with currentUserValue, so it relies on loadStatus having finished, and
 * setBlockedUserSync must be called before either. Every stream goes through bindToLifecycle, so
 * results arrive on the main thread and stop once the button is detached.
 */
package com.syrenor.spray.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.syrenor.spray.R;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.business.sync.BlockedUserSync;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.dialogs.DialogHandler;
import com.syrenor.spray.util.OnNextSubscriber;

import rx.functions.Action1;

public class BlockButton extends CustomToggleButton {

    /**
     * Set by setter, not by constructor; null until setBlockedUserSync runs.
     */
    private BlockedUserSync blockedUserSync;

    public BlockButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BlockButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlockButton(Context context) {
        super(context);
    }

    public void setBlockedUserSync(BlockedUserSync blockedUserSync) {
        this.blockedUserSync = blockedUserSync;
    }

    @Override
    void turnOn() {
        blockUser(user);
    }

    @Override
    void turnOff() {
        unBlockUser(user);
    }

    @Override
    void loadStatus() {
        bindToLifecycle(currentUser.get())
                .subscribe(new SafeAction<>(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        // With no signed-in user the blocked state is never queried, so
                        // onStatusLoaded is not called.
                        if (user == null) {
                            Log.e("SPRAY", "BlockButton loadStatus current user is null");
                        } else {
                            currentUserValue = user;
                            // Nested so the query runs only after currentUserValue is set, since
                            // the check needs both users.
                            bindToLifecycle(blockedUserSync.isUserBlocked(BlockButton.this.user, currentUserValue))
                                    .subscribe(new SafeAction<>(new Action1<Boolean>() {
                                        @Override
                                        public void call(Boolean status) {
                                            onStatusLoaded(status);
                                        }
                                    }));
                        }
                    }
                }));

    }

    private void blockUser(User userToBlock) {
        bindToLifecycle(blockedUserSync.blockUser(userToBlock, currentUserValue))
                .subscribe(new OnNextSubscriber<Void>() {
                    @Override
                    public void next(Void aVoid) {
                        // Re-enabled on success and on error alike, so the button is usable again
                        // whatever the outcome.
                        BlockButton.this.setEnabled(true);
                        if (null != BlockButton.this.getContext()) {
                            // The status and the message change only when a context exists, but
                            // the text is redrawn either way.
                            currentStatus = CurrentStatus.ON;
                            DialogHandler.showMessage((Activity) BlockButton.this.getContext(),
                                    BlockButton.this.getContext().getString(R.string.message_blocked));
                        }
                        updateButtonText();
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        BlockButton.this.setEnabled(true);
                    }
                });
    }

    private void unBlockUser(User userToUnblock) {
        bindToLifecycle(blockedUserSync.unBlockUser(userToUnblock, currentUserValue))
                .subscribe(new OnNextSubscriber<Void>() {
                    @Override
                    public void next(Void aVoid) {
                        BlockButton.this.setEnabled(true);
                        currentStatus = CurrentStatus.OFF;
                        DialogHandler.showMessage((Activity) BlockButton.this.getContext(),
                                BlockButton.this.getContext().getString(R.string.general_unblocked));
                        updateButtonText();
                    }

                    @Override
                    public void error(Throwable e) {
                        super.error(e);
                        BlockButton.this.setEnabled(true);
                    }
                });
    }

    @Override
    void updateButtonText() {
        String buttonText = null;
        // LOADING shows a plain dash instead of a string resource.
        switch (currentStatus) {
            case ON:
                buttonText = getContext().getString(R.string.general_blocked);
                break;
            case OFF:
                buttonText = getContext().getString(R.string.general_block);
                break;
            case LOADING:
                buttonText = "-";
        }
        setText(buttonText);
    }
}
