/*
 * Shows a Facebook or Twitter icon that toggles between a green ON image and a grey OFF image,
 * with the network chosen by the social_attr XML attribute. Turning it off happens at once.
 * Turning it on first checks that the current Parse user is linked to that network, and for
 * Facebook that the publish permission is held; otherwise it starts a link flow or a permission
 * request. While an asynchronous link runs, the button is unclickable, and it becomes clickable
 * again on completion or error. updateIcon maps socialType and status to a drawable.
 */
package com.syrenor.spray.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.util.OnCompleteSubscriber;
import com.syrenor.spray.util.socialmedia.SocialProvider;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;

public class ImageToggleButton extends ImageButton implements View.OnClickListener {

  public enum ToggleButtonStatus {
    ON, OFF;
  }


 public enum SocialType {
   FACEBOOK, TWITTER;
 }

  /**
   * Starts OFF. Only onClick and turnOn change it, and each change is followed by updateIcon.
   */
  private ToggleButtonStatus toggleButtonStatus = ToggleButtonStatus.OFF;
  /**
   * Stays null until readAttributes finds the attribute, and the one-argument constructor never
   * sets it.
   */
  private SocialType        socialType;


  /**
   * Built from code, this constructor reads no attributes and never calls updateIcon, so it sets
   * no icon.
   */
  public ImageToggleButton(Context context) {
    super(context);
    init();
  }

   public ImageToggleButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(attrs);
    init();
  }

  public ImageToggleButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(attrs);
    init();
  }

  //------------------------------------------------------------------------------------------------------------
  //  Initialization
  //------------------------------------------------------------------------------------------------------------

  private void init() {
    setOnClickListener(this);
  }

  /**
   * Read attributes from xml
   *
   * @param attrs attribute set
   */
  private void readAttributes(AttributeSet attrs) {
    // Index 0 is the first attribute of social_attr. Value 0 maps to FACEBOOK and 1 to TWITTER;
    // any other value throws IllegalArgumentException, which this catch does not handle. Without
    // the attribute, socialType keeps its current value.
    try {
      TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.social_attr);

      if (a.hasValue(0)) {
        int type = a.getInt(0, -1);
        switch (type) {
          case 0:
            socialType = SocialType.FACEBOOK;
            break;
          case 1:
            socialType = SocialType.TWITTER;
            break;
          default:
            throw new IllegalArgumentException("unspecified type selected");
        }
      }

      // Recycling returns the TypedArray to the framework's pool; this step is skipped if the
      // switch throws.
      a.recycle();
    } catch (NullPointerException npe) {
      npe.printStackTrace();
    }

    // Runs whether or not the attribute was present, so the icon shows the initial OFF state.
    updateIcon();
  }

  //------------------------------------------------------------------------------------------------------------
  //  Getters
  //------------------------------------------------------------------------------------------------------------

  public ToggleButtonStatus getCurrentStatus() {
    return toggleButtonStatus;
  }

  public boolean isActive() {
    return toggleButtonStatus == ToggleButtonStatus.ON;
  }

  //------------------------------------------------------------------------------------------------------------
  //  Event handler
  //------------------------------------------------------------------------------------------------------------
  @Override
  public void onClick(View view) {
    // Going from ON to OFF needs no checks; going from OFF to ON depends on the network's link
    // state.
    if (toggleButtonStatus == ToggleButtonStatus.ON) {
      // Turn off
      toggleButtonStatus = ToggleButtonStatus.OFF;
      updateIcon();
    } else {
      // Try to turn on. First check if the Social media linked with Parse
      switch (socialType) {
        case FACEBOOK:
          // If linked and holding the publish permission, the button turns on at once. If linked
          // without it, the code only asks for the permission and the button stays OFF, so the
          // user must tap again after granting it.
          if(ParseFacebookUtils.isLinked(UserParse.getCurrentUser())) {
            // Check if we have publish permission
            if(SocialProvider.hasUserFacebookPermission(getContext(), SocialProvider.FACEBOOK_PERMISSION_PUBLISH)) {
              turnOn();
            } else {
              // The cast requires the button to sit in an Activity context.
              SocialProvider.askForMorePermissions((Activity)getContext(), SocialProvider.FACEBOOK_PERMISSION_PUBLISH);
            }
          } else {
            // Link account
            setClickable(false);
            // Clicks are disabled beforehand so a second tap cannot start another link flow while
            // this one is pending; both callbacks re-enable them.
            new SocialProvider(getContext()).linkUserWithFacebook(getContext()).subscribe(new OnCompleteSubscriber<Void>() {
              @Override
              public void completed() {
                turnOn();
                setClickable(true);
              }

              @Override
              public void error(Throwable throwable) {
                super.error(throwable);
                setClickable(true);
              }
            });
          }
          break;
        case TWITTER:
          // Twitter needs no extra permission check; being linked is enough to turn on.
          if(ParseTwitterUtils.isLinked(UserParse.getCurrentUser())) {
            turnOn();
          } else {
            // Link account
            setClickable(false);
            new SocialProvider(getContext()).linkUserWithTwitter(getContext()).subscribe(new OnCompleteSubscriber<Void>() {
              @Override
              public void completed() {
                // After a successful link this only refreshes the icon, so the status stays OFF
                // until the next tap.
                updateIcon();
                setClickable(true);
              }

              @Override
              public void error(Throwable throwable) {
                super.error(throwable);
                setClickable(true);
              }
            });
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Sets ON and is always followed by an icon refresh.
   */
  private void turnOn() {
    toggleButtonStatus = ToggleButtonStatus.ON;
    updateIcon();
  }

  private void updateIcon() {
    // The view is forced visible on every refresh, so a button hidden elsewhere reappears whenever
    // its state is redrawn.
    setVisibility(VISIBLE);
    switch (socialType) {

      case FACEBOOK:
        setImageResource(toggleButtonStatus == ToggleButtonStatus.ON ? R.drawable.ic_f_green : R.drawable.ic_f_gray);
        break;
      case TWITTER:
        setImageResource(toggleButtonStatus == ToggleButtonStatus.ON ? R.drawable.ic_t_green : R.drawable.ic_t_gray);
        break;
      default:
        break;
    }
  }

}
