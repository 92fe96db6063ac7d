/*
 * Chat-screen bottom bar that keeps all the behaviour of SprayMessageBottomView, supplying only a
 * different layout and a way to swap its message field.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.widget.messagebar.SprayMessageBottomView;

/**
 * Bottom bar of chat Activity
 */
public class NewMessageBottomView extends SprayMessageBottomView implements View.OnClickListener,
    PhrasesView.IPhraseHandler, SelectImageView.ISelectImageHandler {


  public NewMessageBottomView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

  }

  public NewMessageBottomView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NewMessageBottomView(Context context) {
    super(context);
  }

  @Override
  protected void setLayout() {

    // Inflates with this view as root, so the layout is attached directly under it.
    LayoutInflater.from(getContext()).inflate(R.layout.custom_third_message_bar_view_layout, this);
  }

  public void setNewEditText (EditText editTextParam) {
    // Replaces the inherited editTextMessage, so the base class then works on an EditText from
    // outside this layout.
    editTextMessage = editTextParam;
  }

}
