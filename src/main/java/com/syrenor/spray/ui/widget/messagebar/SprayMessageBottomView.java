/*
 * A message bar with a bottom container below the text field. The container either reserves the
 * keyboard's height or shows a phrases panel or image picker in its place. init inflates the
 * layout, wires button clicks and builds a global layout listener, which is added on attach and
 * removed on detach. The listener learns the keyboard height once and stores it in settings. After
 * that it compares each layout against the stored height to track whether the keyboard is open.
 * The keyboard, phrases and image buttons act as tabs whose selection manageButtonSelection keeps.
 */
package com.syrenor.spray.ui.widget.messagebar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.widget.PhrasesView;
import com.syrenor.spray.ui.widget.SelectImageView;
import com.syrenor.spray.util.SettingsManager;
import com.syrenor.spray.util.Utils;

public class SprayMessageBottomView extends MessageBottomView implements PhrasesView.IPhraseHandler, SelectImageView.ISelectImageHandler {

    /**
     * Shows the soft keyboard for the text field and clicks the field;
     * clearBottomViewAndShowKeyboardWithDelay posts it with a delay.
     */
    private Runnable showRunnable = new Runnable() {

        @Override
        public void run() {
            Utils.manageKeyboard(editTextMessage, getContext(), true);
            editTextMessage.performClick();
        }
    };

    private Runnable showStartersRunnable = new Runnable() {
        @Override
        public void run() {
            // Opens the phrases panel only if starters are still wanted, the view is on screen and
            // the field is blank. Tapping the phrases or image button clears shouldShowStarter
            // first, so a run that comes later does nothing.
            if (shouldShowStarter && isShown() &&
                    editTextMessage != null && editTextMessage.getText().toString().trim().isEmpty()) {
                SprayMessageBottomView.this.findViewById(R.id.conversation_starters_button).performClick();
            }
        }
    };

    /**
     * Keyboard height in pixels. 0 means it has not been measured yet, which sends the layout
     * listener into its measuring branch.
     */
    private int savedHeightOfKeyboard;
    private FrameLayout bottomContainer = null;
    /**
     * Only the layout listener sets or clears this, by comparing the visible frame with
     * savedHeightOfKeyboard.
     */
    private boolean isKeyboardVisible = false;
    private Handler visibilityHandler = new Handler();

    private boolean shouldShowStarter = false;
    /**
     * Makes resumeKeyboard act at most once.
     */
    private boolean firstOpen = true;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;


    public SprayMessageBottomView(Context context) {
        super(context);
        init();
    }

    public SprayMessageBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SprayMessageBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void setLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_spray_message_bottom_selection, SprayMessageBottomView.this);
    }

    protected void init() {
        savedHeightOfKeyboard = SettingsManager.getInstance(getContext()).getKeyboardHeight();
        setLayout();
        ImageButton btnKeyboard = (ImageButton) findViewById(R.id.keyboard_button);
        ImageButton btnConversation = (ImageButton) findViewById(R.id.conversation_starters_button);
        ImageButton btnImage = (ImageButton) findViewById(R.id.image_selection_button);
        findViewById(R.id.photo_button).setEnabled(false);
        sendButton = findViewById(R.id.send_button);
        bottomContainer = (FrameLayout) findViewById(R.id.message_bottom_container);
        // The container starts collapsed at height 0 until the keyboard or a panel opens it.
        hideBottomContainer();

        setListener(sendButton);
        setListener(btnKeyboard);
        setListener(btnImage);
        setListener(btnConversation);

        // This only builds the listener; onAttachedToWindow registers it.
        checkKeyboardHeight();
        setListenerToEditText();
    }

    protected void setListenerToEditText() {
        if (editTextMessage != null) {
            editTextMessage.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While the keyboard is closed, the touch is consumed and the keyboard opens
                    // through the delayed path, whose 0 becomes 20 ms. Once the keyboard is open,
                    // touches reach the field normally.
                    if (!isKeyboardVisible) {
                        clearBottomViewAndShowKeyboardWithDelay(0);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Keyboard height is the display height minus the bottom of the visible frame. This listener
     * is registered while the view is attached and runs on every layout pass.
     */
    private void checkKeyboardHeight() {
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int height = size.y;

                Rect r = new Rect();
                getWindowVisibleDisplayFrame(r);

                // The keyboard counts as open only when the gap exactly equals the saved height.
                // For example, saved 800, display 2000 and visible bottom 1200 marks it open. Any
                // other gap while it is open marks it closed.
                if (savedHeightOfKeyboard != 0) {
                    if (!isKeyboardVisible && savedHeightOfKeyboard == height - r.bottom) {
                        isKeyboardVisible = true;
                        showBottomContainer();
                        manageButtonSelection(R.id.keyboard_button);
                    } else if (isKeyboardVisible && savedHeightOfKeyboard != height - r.bottom) {
                        isKeyboardVisible = false;
                        // The container collapses only if the keyboard tab is selected, so a
                        // phrases or image panel shown in the keyboard's place stays open.
                        if (findViewById(R.id.keyboard_button).isSelected()) {
                            onKeyboardHide();
                        }
                    }
                } else {
                    // In the measuring branch, a change of more than a third of the root height
                    // counts as a keyboard. For example, root 1800 with a visible frame of 1000
                    // gives 800 > 600. The value stored is display height minus visible bottom,
                    // not this difference; smaller changes are ignored.
                    int screenHeight = getRootView().getHeight();
                    int heightDifference = screenHeight - (r.bottom - r.top);
                    boolean heightBiggerThanThird = heightDifference > (screenHeight / 3.0f);

                    if (heightBiggerThanThird) {
                        int keyboardHeight = height - r.bottom;
                        SprayMessageBottomView.this.savedHeightOfKeyboard = keyboardHeight;
                        SettingsManager.getInstance(SprayMessageBottomView.this.getContext()).setKeyboardHeight(keyboardHeight);
                        // savedHeightOfKeyboard is now nonzero, so later layout passes take the
                        // compare branch.
                        Utils.manageKeyboard(editTextMessage, getContext(), false);
                    }
                }

            }
        };
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_button:
                onSendClicked();
                break;
            case R.id.keyboard_button:
                // Ignored while the field is disabled, as it is between onMessageSending and
                // clearEditText.
                if (editTextMessage.isEnabled()) {
                    clearBottomViewAndShowKeyboardWithDelay(0);
                }
                break;
            case R.id.image_selection_button:
                // Below API 23, permissions are granted at install, so the picker opens at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    showGallery(v);
                } else {
                    boolean isPermissionGranted = ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                    boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(),
                            Manifest.permission.READ_EXTERNAL_STORAGE);
                    // The picker opens if read access is granted or a rationale should be shown.
                    // Otherwise read and write storage are requested with request code 1, and the
                    // picker is not opened on this tap.
                    if (isPermissionGranted || shouldShowRationale) {
                        showGallery(v);
                    } else {
                        ActivityCompat.requestPermissions((Activity) getContext(),
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }
                break;
            case R.id.conversation_starters_button:
                setShouldShowStarter(false);
                prepareBottomViewToShowNewContent(new PhrasesView(getContext(), this));
                manageButtonSelection(v.getId());
                break;
            default:
                break;
        }
    }

    private void showGallery(View v) {
        setShouldShowStarter(false);
        prepareBottomViewToShowNewContent(new SelectImageView(getContext(), this));
        manageButtonSelection(v.getId());
    }

    public void onPhraseSelected(String phrase) {
        // Switches back to the keyboard tab and empties the container, then appends the phrase
        // after any text already in the field.
        showKeyboardAndClearBottomContainer();
        if (editTextMessage != null) {
            editTextMessage.append(phrase);
        }
    }

    private void showKeyboardAndClearBottomContainer() {
        Utils.manageKeyboard(editTextMessage, getContext(), true);
        clearBottomContainer();
    }

    private void clearBottomContainer() {
        manageButtonSelection(R.id.keyboard_button);
        bottomContainer.removeAllViews();
    }

    private void manageButtonSelection(int selectedButton) {
        // Selects only the button whose id matches. Passing 0 or any other id deselects all three.
        findViewById(R.id.conversation_starters_button).setSelected(R.id.conversation_starters_button == selectedButton);
        findViewById(R.id.image_selection_button).setSelected(R.id.image_selection_button == selectedButton);
        findViewById(R.id.keyboard_button).setSelected(R.id.keyboard_button == selectedButton);
    }

    public void onImageSelected(Bitmap bmp) {
        // The bitmap goes straight to the listener and is dropped if no listener is set.
        if (bottomMessageViewListener != null) {
            bottomMessageViewListener.onBitmapSelected(bmp);
        }
    }

    private void setListener(View view) {
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    public void hideBottomContainer() {
        // Height 0 collapses the container; these params assume its parent is a LinearLayout.
        bottomContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
    }

    private void prepareBottomViewToShowNewContent(View content) {
        // Hides the keyboard and swaps in the new panel. The container is expanded to keyboard
        // height only when it is collapsed, so the panel takes the keyboard's space.
        Utils.manageKeyboard(editTextMessage, getContext(), false);
        bottomContainer.removeAllViews();
        if (bottomContainer.getHeight() == 0) {
            showBottomContainer();
        }
        bottomContainer.addView(content);
        // The listener's onKeyboardShow fires here, whenever a panel opens.
        if (bottomMessageViewListener != null) {
            bottomMessageViewListener.onKeyboardShow();
        }
    }

    public void onFragmentPaused() {

    }

    public boolean canUseBackAction() {
        boolean shouldClose = true;
        // Back closes an open panel and returns false. With an empty container it returns true.
        // clearBottomContainer runs after the deselect, so the keyboard button ends up selected.
        if (bottomContainer != null && bottomContainer.getChildCount() > 0) {
            shouldClose = false;
            manageButtonSelection(0);
            clearBottomContainer();
            bottomContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        }

        return shouldClose;
    }

    public void setEditTextValue(String value) {
        if (editTextMessage != null) {
            editTextMessage.setText(value);
        }
    }

    public void resumeKeyboard() {
        // Acts only while the view is visible. A hidden view leaves firstOpen set, so a later call
        // can still open the keyboard after 300 ms.
        if (firstOpen && getVisibility() == View.VISIBLE) {
            clearBottomViewAndShowKeyboardWithDelay(300);
            firstOpen = false;
        }
    }

    private void clearBottomViewAndShowKeyboardWithDelay(int delay) {
        // Non-positive delays become 20 ms; for example, the touch path's 0 becomes 20.
        if (delay <= 0) {
            delay = 20;
        }
        clearBottomContainer();
        // The container expands to keyboard height before the keyboard appears, reserving its
        // space.
        showBottomContainer();
        manageButtonSelection(R.id.keyboard_button);
        visibilityHandler.postDelayed(showRunnable, delay);
    }

    private void showBottomContainer() {
        int keyboardHeight = SettingsManager.getInstance(getContext()).getKeyboardHeight();
        // Without a stored height the container takes a third of the screen; for example, 1920 px
        // gives 640.
        if (keyboardHeight <= 0) {
            keyboardHeight = getContext().getResources().getDisplayMetrics().heightPixels / 3;
        }
        bottomContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight));
    }

    private void onKeyboardHide() {
        findViewById(R.id.keyboard_button).setSelected(false);
        if (bottomContainer != null) {
            hideBottomContainer();
        }
    }

    public void hideKeyboard() {
        Utils.manageKeyboard(editTextMessage, getContext(), false);
    }

    public void setShouldShowStarter(boolean value) {
        this.shouldShowStarter = value;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The starter check runs once, Utils.SPRAY_STARTERS_DELAY after each attach.
        visibilityHandler.postDelayed(showStartersRunnable, Utils.SPRAY_STARTERS_DELAY);
        getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // This pairs with the add in onAttachedToWindow, so the listener is registered only while
        // the view is attached.
        getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        super.onDetachedFromWindow();
    }

    public void setSendButtonEnable(boolean value) {
        // Touches only the send button, unlike the base class helper, which also toggles the photo
        // button.
        if (sendButton != null) {
            sendButton.setEnabled(value);
        }
    }
}
