/*
 * Shows an interaction button with a counter and an optional pluralised description, configured
 * per item by setInitialStatus for a like or comment type. When the device is connected, a click
 * first runs the type's action and then changeState, which flips the local isLike flag, animates
 * the icon and moves the counter by one. The liked state can arrive later from an Observable bound
 * to the hosting ObservableActivity's lifecycle. Each emission sets the icon and isLike, and for
 * RESPRAY also reports to the InteractionHandler. The flags set per type decide which of these
 * steps run.
 */
package com.syrenor.spray.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.syrenor.spray.ObservableActivity;
import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.Utils;

import roboguice.RoboGuice;

import rx.Observable;

/**
 * This view show how many interactions by user was maden with model
 */
public class InteractionView extends LinearLayout implements View.OnClickListener{

  public enum InteractionType {
    LIKE, RESPRAY, COMMENT;
  }

 /**
  * Handler used to response to state of respray button.
  */
  public interface InteractionHandler{
    /**
     * Called with the new forward state and the current modelId each time the liked Observable
     * emits for a RESPRAY view.
     */
    public void onForwardStateChanged(boolean isForward, String modelId);
  }

  /**
   * Local liked state; the Observable sets it and changeState toggles it.
   */
  private boolean isLike = false;
  /**
   * Stays false unless setInitialStatus configures LIKE or COMMENT. While it is false, a click
   * does nothing beyond the connection check.
   */
  private boolean canInteracted;
  /**
   * When false, an interaction can be made once but not undone: clicks are ignored while isLike is
   * true.
   */
  private boolean canBeUnInteracted;
  private int howManyInteractions = 0 ;
  private ImageButton btnLike;
  private TextSwitcher textSwitcher;
  private TextView descriptionText;
  private int iconCanBeInteracted;
  private int iconInteracted;
  private Room room;
  private String modelId;
  private InteractionType interactionType;
  private InteractionHandler iInteractionHandler;

  /**
   * COMMENT sets this to false, so its clicks flip isLike without any animation or counter change;
   * nothing in this class sets it back to true.
   */
  private boolean isUpdateViewAvailable =  true;

  public InteractionView(Context context) {
    super(context);
    init();
  }

  public InteractionView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public InteractionView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }



  /**
   * Requires the button's context to be an ObservableActivity, otherwise the cast fails; the
   * subscription ends with that activity's lifecycle.
   */
  private <T> Observable<T> bindToLifecycle(Observable<T> observable) {
    return ((ObservableActivity)btnLike.getContext()).bindToLifecycle(observable);
  }

  private void init() {
    RoboGuice.getInjector(getContext()).injectMembers(this);
    LayoutInflater.from(getContext()).inflate(R.layout.layout_interaction_view, this);
    btnLike = (ImageButton) findViewById(R.id.button_interactive);
    textSwitcher = (TextSwitcher) findViewById(R.id.text_up_number_interactions);
    descriptionText = (TextView) findViewById(R.id.text_description);
    // The container and the button share one listener, so a tap on either runs the same logic.
    setOnClickListener(this);
    btnLike.setOnClickListener(this);
  }


  /**
   * Set visibility of the interactions counter.
   * @param isVisible
   */
  public void setViewType(boolean isVisible) {
    textSwitcher.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  public void setInitialStatus(Observable<Boolean> isLiked,
      final int howManyLikes,
      InteractionType interactionType ,
      final Room  room,
      InteractionHandler iInteractionHandlerParam,
      boolean isSingleRoomActivity) {
    // This overload only records the room, which callItemFunction later puts into the comment
    // event; it changes no view state.
    this.room = room;
  }

  public void setInitialStatus (Observable<Boolean> isLiked,
                                final int howManyLikes,
                                final InteractionType interactionType,
                                final String modelId,
                                InteractionHandler iInteractionHandlerParam,
                                boolean isFullDescription) {
    setVisibility(View.VISIBLE);
    howManyInteractions = howManyLikes;
    this.interactionType = interactionType;
    this.modelId = modelId;
    iInteractionHandler = iInteractionHandlerParam;
    // Without the full description, the counter shows only the bare number.
    descriptionText.setVisibility(isFullDescription ? View.VISIBLE : View.GONE);
    int stringId = 0;
    switch (interactionType) {
      case LIKE:
        // A like can be set once but not removed. With the full description, the content is
        // right-aligned.
        canInteracted = true;
        canBeUnInteracted = false;
        iconCanBeInteracted = R.drawable.ic_heart_outline_grey;
        iconInteracted = R.drawable.ic_heart_red;
        stringId =  R.plurals.plural_text_liked_time;
        if(isFullDescription) {
          setGravity(Gravity.RIGHT);
        }
        break;
      case COMMENT:
        // A comment stays tappable every time and uses the same icon for both states.
        canInteracted = true;
        canBeUnInteracted = true;
        isUpdateViewAvailable = false;
        iconCanBeInteracted = R.drawable.ic_comment;
        iconInteracted = R.drawable.ic_comment;
        stringId =  R.plurals.plural_text_commented_time;
        break;

      // Other types, including RESPRAY, keep the flags and icons from earlier calls or defaults,
      // and stringId stays 0.
      default:
        break;
    }

    if(isLiked != null) {
      bindToLifecycle(isLiked).subscribe(new OnNextSubscriber<Boolean>() {
        @Override
        public void next(Boolean isForward) {
          if(isForward) {
            btnLike.setImageResource(iconInteracted);
          } else {
            btnLike.setImageResource(iconCanBeInteracted);
          }
          // Only RESPRAY views report the change, passing the modelId current at emission time
          // rather than at subscription time.
          if(interactionType == InteractionType.RESPRAY && iInteractionHandler != null) {
            iInteractionHandler.onForwardStateChanged(isForward, InteractionView.this.modelId);
          }
          isLike = isForward;
        }
      });
    } else {
      // With no Observable, the view starts with the not-yet-interacted icon and isLike keeps its
      // previous value.
      btnLike.setImageResource(iconCanBeInteracted);
    }
    // With the full description, the count is formatted into the sprayed string; otherwise the
    // count alone is shown. Example: 3 likes without the description shows "3".
    textSwitcher.setText(isFullDescription ? String.format(getContext().getString(R.string.string_text_sprayed_time), howManyLikes): String.valueOf(howManyLikes));
    if(isFullDescription) {
      // Fills the separate description line with the plural form for the current count.
      setNewValueForDescription(descriptionText, howManyInteractions, stringId);
    }
  }

  /**
   * Animate like button bounce effect
   */
  private void updateHeartButton() {
    if(isUpdateViewAvailable) {
      // Chosen when the animation is built, after changeState has already flipped isLike.
      final int image = isLike ? iconInteracted : iconCanBeInteracted;
      final AnimatorSet animatorSet = new AnimatorSet();
      ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(btnLike, "scaleX", 0.2f, 1f);
      bounceAnimX.setDuration(300);
      bounceAnimX.setInterpolator(new OvershootInterpolator());

      ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(btnLike, "scaleY", 0.2f, 1f);
      bounceAnimY.setDuration(300);
      bounceAnimY.setInterpolator(new OvershootInterpolator());
      // The icon swaps as the Y animation starts, so the new image grows from 20% scale with an
      // overshoot over 300 ms.
      bounceAnimY.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
          btnLike.setImageResource(image);
        }
      });
      animatorSet.play(bounceAnimX).with(bounceAnimY);
      animatorSet.start();
    }
  }


  @Override
  public void onClick(View view) {
    // Without a connection, nothing changes and a toast is shown.
    if (Utils.isConnection(view.getContext())) {
      if(canInteracted) {
        // The action runs while isLike still holds the old value, so for LIKE it runs only when
        // the item is not yet liked.
        if(canBeUnInteracted || (!canBeUnInteracted && !isLike)) {
          callItemFunction();
        }
      }
      // changeState repeats the same checks itself, so reaching it outside the inner block changes
      // nothing in the blocked cases.
      changeState();
    } else {
      Toast.makeText(view.getContext(), R.string.string_toast_not_allow_without_connection, Toast.LENGTH_SHORT).show();
    }
  }


  private void callItemFunction() {
    // Nothing happens without a modelId. Only COMMENT posts an event, and it carries the room set
    // by the first setInitialStatus overload.
    if(modelId != null) {
      switch (interactionType) {
        case COMMENT:
          final BaseEvent baseEvent = new BaseEvent.BaseEventBuilder(17).room(room).build();
          EventBusProvider.getInstance().post(baseEvent);
          break;

        default:
          break;
      }
    }
  }


  private void updateLikesCounter(int interactionCount) {
    // Adds +1 or -1 to the running count; for example, 5 likes plus a new like shows 6. The
    // description always uses the liked plural, whatever the type.
    howManyInteractions += interactionCount;
    final String likesCountText = String.valueOf(howManyInteractions);
    textSwitcher.setText(likesCountText);
    setNewValueForDescription(descriptionText, howManyInteractions, R.plurals.plural_text_liked_time);
  }

  private void setNewValueForDescription(TextView textView, int howManyInteractionsParam, int stringId) {
    // getQuantityString picks the plural form for the count and substitutes the same count into
    // it.
    final String sprayCountText = getContext().getResources().getQuantityString(stringId, howManyInteractionsParam, howManyInteractionsParam);
    if(textView != null) {
      textView.setText(sprayCountText);
    } else {
      // Falls back to the counter switcher when no description view is given.
      if(textSwitcher != null) {
        textSwitcher.setText(sprayCountText);
      }
    }
  }

  /**
   * Public so callers can flip the state without a click. It applies the same rules as onClick but
   * needs no connection.
   */
  public void changeState() {
    if(canInteracted) {
      if(canBeUnInteracted || (!canBeUnInteracted && !isLike)) {
        isLike = !isLike;
        if (isUpdateViewAvailable) {
          // update Heart state during click
          updateHeartButton();
          // update Like Counter during click
          updateLikesCounter(isLike ? 1 : -1);
        }
      }
    }
  }


}
