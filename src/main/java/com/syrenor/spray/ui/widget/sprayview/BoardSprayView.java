/*
 * Shows one spray as a list row with approve and delete buttons and a live countdown until the
 * spray expires for the current user. setModel caches the cell type, lets the parent bind the row,
 * stops any running countdown and rewires the buttons. The userInteraction hook then stores the
 * last app-open time and calls checkSprayTimer. That method waits for the user's first stored
 * interaction with the spray and, if the deadline is still ahead, subscribes to the injected
 * refresh trigger so setTimer redraws the counter on each emission. Both subscriptions live in
 * fields so a rebind or destroy can cancel them.
 */
package com.syrenor.spray.ui.widget.sprayview;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrenor.spray.R;
import com.syrenor.spray.RefreshTrigger;
import com.syrenor.spray.business.sync.MessageSync;
import com.syrenor.spray.business.sync.SprayInteractionSync;
import com.syrenor.spray.sqlite.daos.SprayInteractionDao;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.SprayInteraction;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayAdapterItem;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.ui.widget.SmallCommentView;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.RoomUtils;
import com.syrenor.spray.util.SettingsManager;
import com.syrenor.spray.util.Tuple;
import com.syrenor.spray.util.UserUtils;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class BoardSprayView extends ListSprayView {

    @Inject
    private MessageSync messageSync;

    @Inject
    private SprayInteractionSync sprayInteractionSync;

    @Inject
    private SprayInteractionDao sprayInteractionDao;

    /**
     * Injected tick stream, marked with the refresh-trigger qualifier. Each emission redraws the
     * countdown while triggerSubscription is live.
     */
    @RefreshTrigger
    @Inject
    private Observable<Long> refreshTrigger;

    /**
     * Subscription to refreshTrigger for the current countdown. It is replaced each time a new
     * deadline is found and cancelled by stopTimer.
     */
    private Subscription triggerSubscription;

    private LinearLayout approveButtonsHolder;
    private TextView counterLabel;
    private ImageButton deleteButton;
    private ImageButton approveButton;

    /**
     * Subscription to the interaction lookup started by checkSprayTimer. It is cancelled before a
     * new lookup and on destroy, so a stale result cannot drive this view after it is rebound.
     */
    private Subscription interactionSubscription;

    /**
     * Cell type cached from the model. setTimer runs later on trigger ticks and uses it to decide
     * whether the approve bar may be shown.
     */
    private int viewCellType;

    public BoardSprayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BoardSprayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoardSprayView(Context context) {
        super(context);
    }

    /**
     * Inflates the row layout into this view and caches the children. These cover both the fields
     * the parent classes use and this class's own buttons and counter.
     */
    @Override
    public void loadViews() {
        LayoutInflater.from(getContext()).inflate(2130903081, this);
        avatarView = (AvatarView) findViewById(R.id.avatarViewItem);
        avatarView.showStroke();
        fullMessageText = (CustomTextView) findViewById(R.id.fullMessageText);
        promoTextView = (CustomTextView) findViewById(R.id.promoTextView);
        distanceText = (CustomTextView) findViewById(R.id.distanceText);
        messageImage = (ImageView) findViewById(R.id.messageImage);
        socialButtonsHolder = (LinearLayout) findViewById(R.id.social_buttons_holder);
        socialIconFacebook = (ImageView) findViewById(R.id.social_icon_facebook);
        socialIconTwitter = (ImageView) findViewById(R.id.social_icon_twitter);
        peopleInSprayTextView = (CustomTextView) findViewById(R.id.peopleInSpray);
        commentViewFirst = (SmallCommentView) findViewById(R.id.item_ticker);
        commentViewSecond = (SmallCommentView) findViewById(R.id.item_ticker2);
        approveButtonsHolder = (LinearLayout) findViewById(R.id.approve_spray_buttons_holder);
        counterLabel = (TextView) findViewById(R.id.counter_label);
        deleteButton = (ImageButton) findViewById(R.id.delete_button);
        approveButton = (ImageButton) findViewById(R.id.approve_button);

    }

    @Override
    public void setModel(SprayAdapterItem model) {
        // Stored before super.setModel so the value is already set during the parent's binding.
        viewCellType = model.getViewCellType();
        super.setModel(model);

        // Cancels the countdown left from the previous model, so a reused row does not keep
        // ticking with the old spray's deadline.
        stopTimer();

        // Rebinds both click listeners so they capture the new spray.
        setButtons(model.getRoom());

        // For cell type 2 the bar is hidden here. setTimer checks the cached type so later ticks
        // do not show it again.
        if (model.getViewCellType() == 2) {
            approveButtonsHolder.setVisibility(View.GONE);
        }
    }

    @Override
    protected void userInteraction(Spray spray, User user, Tuple<User, SprayAdapterItem> tuple) {
        super.userInteraction(spray, user, tuple);

        // Records the open time first, then starts the countdown check for this spray and user.
        addOpenTime(tuple);
        checkSprayTimer(spray, user);
    }

    @Override
    protected void resetViewsOnNewModelLoaded() {
        super.resetViewsOnNewModelLoaded();

        // Resets the avatar image when a new model is loaded. The null check covers calls after
        // destroy has dropped the reference.
        if (avatarView != null) {
            avatarView.setImage(0);
        }
    }

    /**
     * Reads the last app-open time kept by SettingsManager and passes it to the DAO. The spray
     * comes from the tuple's second element and the user from its first.
     */
    private boolean addOpenTime(Tuple<User, SprayAdapterItem> tuple) {
        long lastTimeAppOpened = SettingsManager.getInstance(getContext()).getLastAppOpen();
        sprayInteractionDao.addOpenTime(tuple.getSecond().getRoom(), tuple.getFirst(), lastTimeAppOpened);
        return false;
    }

    void setButtons(Spray spray) {
        deleteButton.setOnClickListener(v -> {
            // Deletion goes ahead when there is a connection or the spray belongs to the spray
            // team. Only an offline, non-team spray shows the toast instead.
            if (!Utils.isConnection(v.getContext()) && !UserUtils.isRoomBelongToSprayTeam(spray, getContext())) {
                Toast.makeText(v.getContext(), 2131165379, Toast.LENGTH_SHORT).show();
            } else {
                // Blocks the calling thread until the current-user observable emits its first
                // value.
                sprayInteractionSync.deleteSpray(spray, currentUser.get().toBlocking().first());
            }
        });
        approveButton.setOnClickListener(view -> {
            // Hides the bar (which also stops the ticks) and raises the shown count by one before
            // the sync calls. This updates the row at once, without waiting for the join.
            hideCounter();
            setPeopleInSprayNumber(spray.getNumberOfPeopleJoined() + 1);
            User user = currentUser.get().toBlocking().first();

            // The join and the interaction message with code 4 are sent only when a current user
            // exists.
            if (user != null) {
                sprayInteractionSync.joinSpray(spray, user, getContext());
                messageSync.sendInteractionMessage(spray, user, 4);
            }
        });
    }

    private void checkSprayTimer(Spray spray, User user) {
        // Drops any earlier lookup, so only the latest bind can start a countdown.
        if (interactionSubscription != null) {
            interactionSubscription.unsubscribe();
        }

        // No countdown is shown for sprays without a sender or sprays sent by this user.
        if (spray.getSender() == null || spray.getSender().equals(user)) {
            hideCounter();
            return;
        }

        // first with a non-null predicate waits for the first real interaction record and then
        // completes, so the callback runs at most once. Results move to the main thread because
        // the callback touches views.
        interactionSubscription = sprayInteractionDao.findBySprayAndUser(spray, user)
                .first(sprayInteraction -> sprayInteraction != null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sprayInteraction -> {
                    // Cancels any countdown already ticking before deciding on a new one.
                    if (triggerSubscription != null) {
                        triggerSubscription.unsubscribe();
                    }

                    // Once the user has deleted, liked or interacted with the spray, the countdown
                    // no longer applies.
                    if (sprayInteraction.isDeleted() || sprayInteraction.isLiked() || sprayInteraction.isInteracted()) {
                        hideCounter();
                        return;
                    }

                    // setTimer subtracts the current time in milliseconds from this deadline. A
                    // value below 1 is treated as already expired, so the counter is hidden and
                    // the spray is timed out at once.
                    long activityExpired = RoomUtils.syreNorTimeAvailability(spray, getContext(), sprayInteraction, user);
                    if (activityExpired < 1) {
                        hideCounter();
                        removeItemFromList(1, spray, user);
                    } else {
                        // Redraws only on emissions of the injected trigger. Until its first
                        // emission the counter text is not updated.
                        triggerSubscription = refreshTrigger
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new OnNextSubscriber<Long>() {
                                    @Override
                                    public void next(Long aLong) {
                                        setTimer(spray, user, activityExpired);
                                    }
                                });
                    }
                });
    }

    /**
     * Shows the bar unless the cell type is 2, then computes time left as deadline minus now. At
     * or past zero it hides the counter and runs the timeout sync. Comparing with the label's
     * current colour switches it only when crossing the one-hour mark. Below an hour it turns red;
     * above, it returns to the resource colour. For example, 5,400,000 ms left shows 01:30:00 in
     * the normal colour.
     */
    private void setTimer(Spray spray, User user, long activityExpired) {
        if (viewCellType != 2) {
            approveButtonsHolder.setVisibility(View.VISIBLE);
        }
        long diff = activityExpired - Calendar.getInstance().getTimeInMillis();

        if (diff <= 0) {
            hideCounter();
            removeItemFromList(1, spray, user);
        }
        boolean isTimerLabelInRedColor = counterLabel.getCurrentTextColor() == Color.RED;
        if (diff > DateUtils.HOUR_IN_MILLIS && isTimerLabelInRedColor) {
            counterLabel.setTextColor(getContext().getResources().getColor(2131624022));
        } else if (diff < DateUtils.HOUR_IN_MILLIS && !isTimerLabelInRedColor) {
            counterLabel.setTextColor(Color.RED);
        }
        counterLabel.setText(getFormatTime(diff));
    }

    /**
     * Hides the approve bar and stops the tick subscription. The null check covers the case where
     * the holder was not found.
     */
    private void hideCounter() {
        if (approveButtonsHolder != null) {
            approveButtonsHolder.setVisibility(View.GONE);
        }
        stopTimer();

    }

    /**
     * Unsubscribing an already unsubscribed RxJava subscription has no effect, so this can be
     * called repeatedly.
     */
    protected void stopTimer() {
        if (triggerSubscription != null)
            triggerSubscription.unsubscribe();
    }

    /**
     * Builds HH:MM:SS from a millisecond span: whole hours first, then whole minutes of the
     * remainder, then seconds. Hours are not capped at 24, so 90,061,000 ms gives 25:01:01.
     */
    private String getFormatTime(long value) {
        int hours = (int) TimeUnit.MILLISECONDS.toHours(value);
        String hoursPart = partOfTime(hours);
        value = value % DateUtils.HOUR_IN_MILLIS;

        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(value);
        String minutesPart = partOfTime(minutes);
        value = value % 60000;

        int second = (int) TimeUnit.MILLISECONDS.toSeconds(value);
        String secondPart = partOfTime(second);

        return hoursPart + ":" + minutesPart + ":" + secondPart;
    }

    /**
     * Left-pads to two digits: 0 gives 00 and 7 gives 07, while 42 stays 42.
     */
    private String partOfTime(int time) {
        if (time < 10)
            if (time == 0) return "00";
            else return "0" + time;
        else
            return String.valueOf(time);
    }

    /**
     * Dispatches on a delete type. Only type 1 is handled, by running the spray timeout sync; any
     * other value does nothing.
     */
    private void removeItemFromList(int typeOfDelete, Spray room, User user) {
        switch (typeOfDelete) {
            case 1:
                sprayInteractionSync.sprayTimeout(room, user);
                break;
        }
    }

    /**
     * After the parent's teardown, cancels both subscriptions and detaches the click listeners
     * from the avatar and buttons before dropping them.
     */
    @Override
    protected void destroy() {
        super.destroy();
        stopTimer();
        if (interactionSubscription != null) {
            interactionSubscription.unsubscribe();
        }
        if (avatarView != null) {
            avatarView.setOnClickListener(null);
            avatarView = null;
        }
        if (approveButton != null) {
            approveButton.setOnClickListener(null);
            approveButton = null;
        }
        if (deleteButton != null) {
            deleteButton.setOnClickListener(null);
            deleteButton = null;
        }
    }
}
