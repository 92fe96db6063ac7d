/*
 * Full-screen notice that asks the user to fix a missing GPS or permission, with a sonar and a
 * random animation that run only while it is shown. show and hide toggle the visibility, the
 * overlay's own click listener and both animations together. The issue type set by setIssueType
 * decides which settings screen the button opens. The injected BehaviorSubject receives true just
 * before that screen is launched.
 */
package com.syrenor.spray.ui.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.syrenor.spray.LocationIssueViewHandler;
import com.syrenor.spray.R;
import com.syrenor.spray.ui.widget.locationIssue.RandomAnimationView;
import com.syrenor.spray.ui.widget.radars.AnimatedSonarView;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import roboguice.RoboGuice;

import rx.subjects.BehaviorSubject;

/**
 * Used to notify user that he can not use app, without GPS or Connection.
 */
public class LocationIssueView extends FrameLayout implements View.OnClickListener {

  /**
   * 1 means location is turned off and 2 means missing rights, matching the cases in onClick.
   */
  private int currentType;
  private AnimatedSonarView animatedSonarView;
  private RandomAnimationView randomAnimationView;

  /**
   * Filled by RoboGuice injection in init, before the layout is inflated.
   */
  @Inject
  @LocationIssueViewHandler
  private BehaviorSubject<Boolean> locationIssueViewHandler;

  public LocationIssueView(Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public LocationIssueView(Context context, final AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public LocationIssueView(final Context context) {
    super(context);
    init();
  }

  private void init() {
    RoboGuice.getInjector(getContext()).injectMembers(this);
    LayoutInflater.from(getContext()).inflate(R.layout.widget_location_issue, this);
    findViewById(R.id.button).setOnClickListener(LocationIssueView.this);
    animatedSonarView = (AnimatedSonarView) findViewById(R.id.sonar);
    randomAnimationView = (RandomAnimationView) findViewById(R.id.animation_view);
  }

  public void show() {
    setVisibility(VISIBLE);
    // Listening on the overlay itself lets it take taps meant for views below. Those taps match no
    // case in onClick and do nothing.
    setOnClickListener(this);
    animatedSonarView.startAnimation();
    randomAnimationView.startAnimation();
  }

  public void hide() {
    setVisibility(GONE);
    setOnClickListener(null);
    // Reverses each step of show, so the animations do not keep running while the view is hidden.
    animatedSonarView.stopAnimation();
    randomAnimationView.stopAnimation();
  }

  public void setIssueType(final int type) {
    currentType = type;
  }

  public int getIssueType() {
    return currentType;
  }

  @Override
  public void onClick(final View view) {
    switch (view.getId()) {
      case R.id.button:
        try {
          Intent i = null;

          // Type 1 opens the system location settings; type 2 opens the app's own settings page
          // from Utils.
          switch (currentType) {
            // GPS disabled
            case 1:
              i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
              break;

            // insufficient rights
            case 2:
              i = Utils.getIntentToOpenAppSettings();
              break;
          }
          if(locationIssueViewHandler != null) {
            // Emitted before startActivity, so subscribers hear that the user is leaving even if
            // the launch then fails.
            locationIssueViewHandler.onNext(true);
          }
          getContext().startActivity(i);
        } catch (final ActivityNotFoundException e) {
          e.printStackTrace();
        }
        break;
    }
  }

  /**
   * True only while VISIBLE; INVISIBLE and GONE both count as not shown.
   */
  public boolean getShown() {
    return getVisibility() == VISIBLE;
  }
}
