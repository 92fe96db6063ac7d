package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrenor.spray.R;

/**
 * Custom view for displaying a property for the users profile. Has a place for both a number and
 * name.
 */
public class UserPropertyTabView extends FrameLayout {

    private TextView nameTextView;
    private TextView numberTextView;
    private View tabSeparator;
    private TypeOfView currentTypeOfView;

    public UserPropertyTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public UserPropertyTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserPropertyTabView(Context context) {
        super(context);
        init();
    }

    /**
     * init() must come before setType(), because setType writes into the text views that init()
     * looks up.
     */
    public UserPropertyTabView(Context context, TypeOfView typeOfView) {
        super(context);
        init();
        setType(typeOfView);
    }

    private void init() {
        // Inflates into this frame. The layout must contain tab_number and tab_name, or the later
        // setText calls fail. tab_separator may be absent.
        LayoutInflater.from(getContext()).inflate(R.layout.view_user_property_tab_header, this);
        numberTextView = (TextView) findViewById(R.id.tab_number);
        nameTextView = (TextView) findViewById(R.id.tab_name);
        tabSeparator = findViewById(R.id.tab_separator);
    }

    public void setType(TypeOfView typeOfView) {
        // Set before updateNameOfProperty(), which switches on it. Switching on a null enum throws
        // NullPointerException.
        currentTypeOfView = typeOfView;
        updateNameOfProperty();

        // If we are using this for the interests typeOfView then we need to make the separator
        // visible as well.
        if (tabSeparator != null) {
            // Shown for interests. Calling setType(CONNECTED) afterwards hides the separator again.
            tabSeparator.setVisibility(typeOfView == TypeOfView.INTERESTS ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set the name of the property based on the type. Reading the name from the resource file and
     * converting the results to lower case.
     */
    private void updateNameOfProperty() {
        int stringKey = 0;
        switch (currentTypeOfView) {
            case INTERESTS:
                stringKey = R.string.interests;
                break;
            case CONNECTED:
                stringKey = R.string.connected;
                break;
        }
        nameTextView.setText(getResources().getString(stringKey).toLowerCase());
        // Every type change resets the count to 0, so callers must call setNumber after setType.
        setNumber(0);
    }

    /**
     * Set the number of the property to the number passed in.
     */
    public void setNumber(int number) {
        numberTextView.setText(String.valueOf(number));
    }

    public enum TypeOfView {INTERESTS, CONNECTED}
}
