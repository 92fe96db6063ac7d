/*
 * Fixed-style text label. It runs CustomTextView's init, then sets padding, size, a single line,
 * centring, a dark shadow, white text, a custom typeface and full-width layout params.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import com.syrenor.spray.R;

public class PeopleAroundTextView extends CustomTextView {

  public PeopleAroundTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public PeopleAroundTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PeopleAroundTextView(Context context) {
    super(context);
  }

  @Override
  protected void init(AttributeSet attrs) {
    super.init(attrs);
    // getDimension returns pixels, which is why the text size below is set with COMPLEX_UNIT_PX.
    setPadding(0, (int) getResources().getDimension(R.dimen.ui_padding_6dp), 0, (int) getResources().getDimension(R.dimen.ui_padding_5dp));
    setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ui_room_item_people_around_text_size));
    setSingleLine(true);
    setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    // Shadow of radius 4 shifted one pixel up, behind white text.
    setShadowLayer(4, 0, -1, getResources().getColor(R.color.semi_transparent_black));
    setTextColor(getResources().getColor(android.R.color.white));

    setCustomTypeFace(1);

    // Matches the parent's width and wraps the height; a parent may replace these params when the
    // view is added.
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    setLayoutParams(layoutParams);
  }

  @Override
  public void setTextSize(float sizeDp) {
    // Passes the size unchanged to the parent.
    super.setTextSize(sizeDp);
  }
}
