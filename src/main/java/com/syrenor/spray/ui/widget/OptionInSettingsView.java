/*
 * Settings row that shows a title and an optional separator taken from a SettingsSetter. On tap,
 * it posts a BaseEvent with the setter's kind of setting to the shared event bus. setValues must
 * run before the row shows text or reacts to taps; until then, loadValues and onClick do nothing.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.settings.SettingsSetter;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;

public class OptionInSettingsView extends LinearLayout implements View.OnClickListener {

  public interface OptionHandler {
  }

  private OptionHandler mOptionHandler = null;
  private SettingsSetter mSettingsSetter;
  public OptionInSettingsView(Context context) {
    super(context);
    init();
  }

  public OptionInSettingsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public OptionInSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public void setValues(SettingsSetter settingsSetter, OptionHandler optionHandler) {
    mSettingsSetter = settingsSetter;
    mOptionHandler = optionHandler;
    loadValues();
  }

  private void loadValues() {
    if(mSettingsSetter != null) {
      TextView textTitle = (TextView)findViewById(R.id.title_text);
      if(textTitle != null) {
        textTitle.setText(mSettingsSetter.getTitleVal());
        // A colour of 0 or less means none; a positive value is read as a colour resource id.
        if(mSettingsSetter.getTextColor() > 0) {

          textTitle.setTextColor(getResources().getColor(mSettingsSetter.getTextColor()));
        }
      }
      // The separator is only ever made visible here and never hidden, so its default comes from
      // the layout.
      if(mSettingsSetter.isSeparator()) {
        View separator = findViewById(R.id.separator);
        if(separator != null) {
          separator.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  protected void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.view_option_in_settings, this);
    // The whole row is the click target.
    setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    // Without a setter, taps are ignored.
    if(mSettingsSetter != null) {
      // The event carries the setter's kind of setting so the receiver can tell which row was
      // tapped.
      final BaseEvent baseEvent = new BaseEvent.BaseEventBuilder(2).selectedSetting(mSettingsSetter.getKindOfSettings()).build();
      EventBusProvider.getInstance().post(baseEvent);
    }
  }

  public void setItemEnable(boolean isEnable) {
    // Disabling stops clicks and greys the title. Enabling sets the title black, replacing any
    // colour from loadValues.
    setClickable(isEnable);
    TextView textTitle = (TextView)findViewById(R.id.title_text);
    if(textTitle != null) {
      textTitle.setTextColor(isEnable  ? Color.BLACK : Color.GRAY);
    }
  }

  public void setItemText(int resString) {
    TextView textTitle = (TextView)findViewById(R.id.title_text);
    if(textTitle != null) {
      // Overwrites the title that loadValues set with a string resource.
      textTitle.setText(resString);
    }
  }
}
