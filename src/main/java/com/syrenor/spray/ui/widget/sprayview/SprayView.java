/*
 * Renders one Spray as a list cell: sender avatar, message text, an optional image, and a distance
 * or city label, and turns clicks into chat or event-bus actions. Subclasses inflate their layout
 * in loadViews and assign the protected view fields, and init runs that during construction after
 * injection. setModel pushes each item into two subjects, resets the views, picks the message and
 * fills the views. A combineLatest of the current user and the item rewires the message button,
 * and onAttachedToWindow pairs raw clicks with the latest user and item. Views that a layout lacks
 * stay null, so the code checks them before use.
 */
package com.syrenor.spray.ui.widget.sprayview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.syrenor.spray.ImperialUnits;
import com.syrenor.spray.R;
import com.syrenor.spray.business.sync.ChatSync;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.sqlite.daos.UserDao;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.comment.CommentActivity;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayAdapterItem;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.ui.widget.BindToLifecycleFrameView;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.DateUtils;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.RoomUtils;
import com.syrenor.spray.util.Triple;
import com.syrenor.spray.util.Tuple;
import com.syrenor.spray.util.UserUtils;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Collections;
import java.util.Date;

import roboguice.RoboGuice;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public abstract class SprayView extends BindToLifecycleFrameView implements
                                                                 View.OnClickListener {

    /**
     * The protected view fields are assigned by the subclass in loadViews; any of them may stay
     * null if the inflated layout has no matching view.
     */
    protected AvatarView avatarView;

    @Inject
    protected CurrentUser currentUser;

    protected CustomTextView promoTextView;

    protected CustomTextView distanceText;

    protected ImageView messageImage;

    protected View messageButton;

    protected CustomTextView fullMessageText;

    protected CustomTextView fullMessageDetailViewText;

    /**
     * True selects imperial formatting in setDistanceInfo; being a BehaviorSubject, it replays its
     * last value to each new subscriber.
     */
    @Inject
    @ImperialUnits
    private BehaviorSubject<Boolean> usesImperialUnits;

    @Inject
    private ChatSync chatSync;

    /**
     * Device location; combined with the unit flag so the distance label updates on every location
     * or unit change.
     */
    @Inject
    private BehaviorSubject<Location> locationObservable;

    /**
     * Drives the message button's enabled state: the click handler emits false before it asks for
     * the chat, and the same subject is handed to RoomUtils.findOrCreateChat.
     */
    private PublishSubject<Boolean> openChatSubject;

    /**
     * Fed by onClick(View); consumed in onAttachedToWindow.
     */
    private PublishSubject<View> clicks;

    /**
     * A PublishSubject, so only items set after init subscribed reach the user/item combination.
     */
    private PublishSubject<SprayAdapterItem> currentSprayAdapterItem;

    /**
     * Keeps the last item so that a later click can be paired with it through withLatestFrom.
     */
    private BehaviorSubject<SprayAdapterItem> latestSprayAdapterItem;

    /**
     * Released at the start of every setModel call, so only the current item updates distanceText.
     */
    private Subscription distanceSubscription;

    /**
     * Last URL requested for the message image; resetViewsOnNewModelLoaded sets it back to null.
     */
    private String currentUrl;

    private Subscription currentSpraySubscription;

    /**
     * These three values are read when the image click event is built; setMessageImage nulls them
     * on each call.
     */
    private String pathToFullSizeImage = null;

    private String imageBackgroundColor = null;

    private String pathToThumbnail = null;

    @Inject
    protected UserDao userDao;

    /**
     * Forwards Picasso results to the overridable hooks below. It is kept in a field so that it
     * stays reachable while a load runs, because Picasso references targets weakly. A failed load
     * changes nothing here.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            SprayView.this.onMessageBitmapLoaded(bitmap, from);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            SprayView.this.onMessagePrepareLoad(placeHolderDrawable);
        }

    };

    /**
     * Each constructor ends in init, so subjects, injection and views are ready before the view is
     * used.
     */
    public SprayView(final Context context, final AttributeSet attrs,
                     final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SprayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SprayView(final Context context) {
        super(context);
        init();
    }

    /**
     * These subscriptions are bound to the view lifecycle and are made again on each attach,
     * unlike the one created in init.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        bindToLifecycle(openChatSubject)
            .subscribe(new OnNextSubscriber<Boolean>() {
                @Override
                public void next(Boolean aBoolean) {
                    // false while a chat is being found or created, true when a true value
                    // arrives.
                    messageButton.setEnabled(aBoolean);
                }

                @Override
                public void error(Throwable throwable) {
                    super.error(throwable);

                    // Re-enables the button after an error so that it does not stay disabled.
                    messageButton.setEnabled(true);
                }
            });

        // withLatestFrom passes a click only after both the user and an item have emitted. Clicks
        // before that are dropped, not queued.
        bindToLifecycle(
                clicks.withLatestFrom(Tuple.latest(currentUser.get(), latestSprayAdapterItem),
                                      new Func2<View, Tuple<User, SprayAdapterItem>, Triple<View, Tuple<User,
                                          SprayAdapterItem>>>() {
                                          @Override
                                          public Triple<View, Tuple<User, SprayAdapterItem>> call(View v,
                                                                                                  Tuple<User, SprayAdapterItem> userSprayAdapterItemTuple) {
                                              return new Triple(v, userSprayAdapterItemTuple);
                                          }
                                      }))
            .subscribe(new Action1<Triple<View, Tuple<User, SprayAdapterItem>>>() {
                @Override
                public void call(Triple<View, Tuple<User, SprayAdapterItem>> objects) {
                    // Unpacks the click, the user and the item for the onClick hook.
                    final Spray spray = ((SprayAdapterItem) objects.getThird()).getRoom();
                    final User user = objects.getSecond();
                    View v = objects.getFirst();

                    onClick(spray, user, v);
                }
            });
    }

    /**
     * The subjects must exist before setModel can be called, and injection must come before
     * currentUser is read below.
     */
    protected void init() {
        openChatSubject = PublishSubject.create();
        currentSprayAdapterItem = PublishSubject.create();
        latestSprayAdapterItem = BehaviorSubject.create();
        clicks = PublishSubject.create();

        RoboGuice.getInjector(getContext()).injectMembers(this);
        // Runs before any item arrives, so the combination below already sees the subclass's
        // views.
        loadViews();
        // Emits once both sources have a value, and again whenever the user or the item changes;
        // the listener is set on the main thread.
        currentSpraySubscription = Observable
            .combineLatest(currentUser.get(), currentSprayAdapterItem, Tuple.<User,
                SprayAdapterItem>make())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Tuple<User, SprayAdapterItem>>() {

                @Override
                public void call(Tuple<User, SprayAdapterItem> tuple) {
                    final Spray spray = tuple.getSecond().getRoom();
                    final User user = tuple.getFirst();

                    // The default userInteraction also sets the button listener, so with no
                    // override it is set twice per emission; the last listener wins.
                    SprayView.this.userInteraction(spray, user, tuple);
                    setListenerForNewMessageButton(spray, user);
                }

            });
    }

    /**
     * The init subscription is not lifecycle-bound and is released only here, when the view is
     * garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (currentSpraySubscription != null) {
            currentSpraySubscription.unsubscribe();
        }
    }

    /**
     * Hook for subclasses, run on each user/item emission; the default only wires the message
     * button.
     */
    protected void userInteraction(final Spray spray, final User user,
                                   final Tuple<User, SprayAdapterItem> tuple) {
        setListenerForNewMessageButton(spray, user);
    }

    /**
     * Receives paired clicks from onAttachedToWindow; empty by default.
     */
    protected void onClick(final Spray spray, final User user, final View v) {
    }

    /**
     * Must inflate the layout and assign the view fields. It is called from init inside the
     * superclass constructor, so subclass field initializers have not run yet when it executes.
     */
    public abstract void loadViews();

    /**
     * Used when an item has no message; only the text views change, and the rest keep their reset
     * state.
     */
    private void showErrorMessage() {
        if (fullMessageText != null) {
            fullMessageText.setText(getContext().getString(R.string.error_view_no_content));
        }
        if (fullMessageDetailViewText != null) {
            fullMessageDetailViewText.setText(getContext().getString(R.string.error_view_no_content));
        }
    }

    /**
     * Expects init to have run; a null item fails at getRoom below.
     */
    public void setModel(final SprayAdapterItem sprayAdapterItem) {
        currentSprayAdapterItem.onNext(sprayAdapterItem);
        latestSprayAdapterItem.onNext(sprayAdapterItem);
        // Stops the previous item's distance updates before new ones can start.
        if (distanceSubscription != null) {
            distanceSubscription.unsubscribe();
        }

        final Spray spray = sprayAdapterItem.getRoom();

        // Clears the avatar, distance, image and currentUrl so that nothing from the previous item
        // remains visible.
        resetViewsOnNewModelLoaded();

        Message message;
        // The message from syreNorMessage, when present, wins over the last message.
        if (spray.syreNorMessage() == null) {
            message = spray.getLastMessage();
        } else {
            message = spray.syreNorMessage();
        }

        if (message == null) {
            showErrorMessage();
        } else {
            setSenderInfo(spray.getSender());

            setMessageImage(message);
            setFullMessage(message);

            setLocationLabel(spray);
        }
    }

    /**
     * Replaces any earlier listener, so the button always acts on the latest spray and user.
     */
    private void setListenerForNewMessageButton(final Spray spray, final User user) {
        if (messageButton != null) {
            messageButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Disables the button at once, so repeated taps do not start several chat
                    // requests.
                    openChatSubject.onNext(false);

                    // The chat's member list holds only the spray's sender, plus the current user.
                    RoomUtils.findOrCreateChat(Collections.singletonList(spray.getSender()), user,
                                               chatSync, openChatSubject);
                }
            });
        }
    }

    /**
     * A null user leaves the avatar and promo label in their reset state.
     */
    protected void setSenderInfo(final User user) {
        if (user != null) {
            if (avatarView != null) {
                avatarView.setViewBackground(R.drawable.bg_avatar_theme1);
                avatarView.setTextColor(Color.WHITE);
                avatarView.setText(user.getDisplayName());
                avatarView.setImage(UserUtils.getUserThumbnailImageUrl(user));

                avatarView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        // Posts event code 13 carrying the tapped sender.
                        BaseEvent e = new BaseEvent.BaseEventBuilder(13)
                            .selectedUser(user)
                            .build();
                        EventBusProvider.getInstance().post(e);
                    }
                });
            }

            if (promoTextView != null) {
                // Shown only for official profiles, otherwise GONE, so it takes no layout space.
                promoTextView.setVisibility(
                    UserUtils.isOfficialProfile(user) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Chooses between the city name and a live distance, based on the spray's age.
     */
    private void setLocationLabel(final Spray spray) {
        if (spray.getLocation() == null) {
            // hide location if unknown
            if (distanceText != null) {
                distanceText.setText("");
            }
        } else {
            // check if message older than an hour
            final Date olderThanAnHour = new Date();
            // A spray sent 90 minutes ago gives a send time plus one hour of 30 minutes ago, which
            // is before now, so the city is shown; one sent 20 minutes ago gets the live distance.
            olderThanAnHour.setTime(spray.getSendDate().getTime() + DateUtils.HOUR_IN_MILLIS);

            // if message is older than an hour display city instead of distance
            if (olderThanAnHour.before(new Date(System.currentTimeMillis()))
                && distanceText != null) {
                distanceText.setText(spray.getLocation().getCity());
            } else {
                setDistanceInfo(spray);
            }
        }
    }

    /**
     * Needs both BehaviorSubjects to hold a value before any text is shown. After that it rewrites
     * the label on every unit or location change. The subscription is stored and released when
     * the next model is set.
     */
    private void setDistanceInfo(Spray spray) {
        // Captured once, so later emissions measure against this spray even if the fields change.
        final com.syrenor.spray.sqlite.models.Location roomParseLocation = spray.getLocation();
        distanceSubscription = Observable.combineLatest(usesImperialUnits, locationObservable, Tuple.<Boolean, Location>make())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new OnNextSubscriber<Tuple<Boolean, Location>>() {
                @Override
                public void next(final Tuple<Boolean, Location> tuple) {
                    if (distanceText != null) {
                        // The fallback text stays if either location is missing.
                        String distanceString = distanceText.getContext().getResources()
                                                            .getString(R.string.spray_conversion_error_no_distance);

                        if (roomParseLocation == null || tuple.getSecond() == null) {
                            Log.e("SPRAY", "location is null");
                        } else {
                            final Location roomLocation = roomParseLocation.getLocation();
                            if (roomLocation != null) {
                                // Straight-line distance in meters between the spray and the
                                // device.
                                final float distance = roomLocation.distanceTo(tuple.getSecond());

                                String cityCompactString = null;
                                // The city is used only when the location record is fully
                                // downloaded.
                                if (!roomParseLocation.isPartiallyDownloaded() &&
                                    roomParseLocation.getCity() != null) {
                                    cityCompactString = roomParseLocation.getCity();
                                }

                                // show city name for locations that are more than 50 km away
                                if (distance > 50000) {
                                    distanceText.setText(cityCompactString == null ? "" : cityCompactString);
                                    return;
                                }
                                // For 1200 m this gives imperial feet from Utils.feetFromMeters,
                                // or metric formatting of the meter value.
                                if (tuple.getFirst()) { //usesImperialUnits
                                    final float distanceInFeet = Utils.feetFromMeters(distance);
                                    distanceString = Utils.formatImperialDistance(distanceInFeet,
                                                                                  distanceText.getContext());
                                } else {
                                    distanceString = Utils.formatMetricDistance(distance,
                                                                                distanceText.getContext());
                                }
                            }
                        }

                        distanceText.setText(distanceString);
                    }
                }
            });
    }

    /**
     * Returns true only when a new load was started. A null message is rejected. If the attachment
     * URL equals currentUrl, the image is not reloaded; the reset clears currentUrl, so a new
     * model loads its image again.
     */
    private boolean setMessageImage(final Message message) {
        if (message == null) {
            throw new IllegalArgumentException("room have no message");
        }

        boolean hasMessageImage = false;

        // Without an image view nothing is loaded and false is returned.
        if (messageImage != null) {
            // Cleared so that a click event never carries a previous item's paths or color.
            pathToThumbnail = null;
            pathToFullSizeImage = null;
            imageBackgroundColor = null;

            // media type 1 is an image
            if (message.getAttachment() != null && message.getMediaType() == 1) {

                // If the attachment URL equals the last requested URL, the image is not loaded
                // again.
                if (currentUrl == null ||
                    !currentUrl.equals(message.getAttachment().getUrl())) {

                    // screen it for correct color format
                    if (message.getMediaColor() != null && message.getMediaColor().length() > 0) {
                        // "0x33AA55" becomes "#33AA55", 7 characters, and is applied; "0xFF33AA55"
                        // becomes 9 characters and is ignored.
                        String color = message.getMediaColor().replace("0x", "#");
                        if (color.length() == 7) {
                            imageBackgroundColor = color;

                            try {
                                messageImage.setBackgroundColor(Color.parseColor(color));
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    messageImage.setVisibility(VISIBLE);

                    // The full-size URL is kept for the click event, but a thumbnail, when
                    // present, is what gets loaded.
                    pathToFullSizeImage = message.getAttachment().getUrl();
                    currentUrl = pathToFullSizeImage;

                    if (message.getAttachmentThumbnail() != null) {
                        currentUrl = message.getAttachmentThumbnail().getUrl();
                        pathToThumbnail = message.getAttachmentThumbnail().getUrl();
                    }

                    // CENTER_INSIDE suits the placeholder; onMessageBitmapLoaded switches to
                    // CENTER_CROP for the real bitmap.
                    messageImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    Picasso.with(getContext())
                           .load(currentUrl)
                           .placeholder(R.drawable.ic_default_image)
                           .error(R.drawable.ic_default_image)
                           .into(target);

                    // Only inside CommentActivity does tapping the image post event 14 with both
                    // paths and the background color.
                    if (getContext() instanceof CommentActivity) {
                        messageImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                BaseEvent e =
                                    new BaseEvent.BaseEventBuilder(14)
                                        .setImagePaths(pathToThumbnail, pathToFullSizeImage)
                                        .setImageBackgroundColor(imageBackgroundColor)
                                        .build();
                                EventBusProvider.getInstance().post(e);
                            }
                        });
                    }

                    hasMessageImage = true;
                }
            }
        }
        return hasMessageImage;
    }

    /**
     * Ignores a null bitmap or a missing image view.
     */
    protected void onMessageBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        if (messageImage != null && bitmap != null) {
            messageImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            messageImage.setImageBitmap(bitmap);
            messageImage.invalidate();
        }
    }

    /**
     * Shows Picasso's placeholder while the load runs.
     */
    protected void onMessagePrepareLoad(final Drawable placeHolderDrawable) {
        if (messageImage != null && placeHolderDrawable != null) {
            messageImage.setImageDrawable(placeHolderDrawable);
        }
    }

    /**
     * The same text goes to both text views, whichever the layout provides.
     */
    private void setFullMessage(final Message message) {
        if (fullMessageText != null) {
            fullMessageText.setText(message.getText());
        }

        if (fullMessageDetailViewText != null) {
            fullMessageDetailViewText.setText(message.getText());
        }
    }

    /**
     * Runs before each new item is filled; clearing currentUrl is what lets setMessageImage load
     * the same URL again.
     */
    protected void resetViewsOnNewModelLoaded() {
        if (avatarView != null) {
            avatarView.setImage(0);
        }

        if (distanceText != null) {
            distanceText.setText("");
        }

        if (messageImage != null) {
            messageImage.setImageBitmap(null);
            currentUrl = null;
            // GONE until setMessageImage finds an image attachment.
            messageImage.setVisibility(GONE);
            Picasso.with(messageImage.getContext()).cancelRequest(messageImage);
        }
    }

    @Override
    public void onClick(View v) {
        // Only pushes the view; pairing with user and item happens in onAttachedToWindow.
        clicks.onNext(v);
    }

    /**
     * Detaches listeners and drops the references; later code skips these views through its null
     * checks.
     */
    protected void destroy() {
        if (avatarView != null) {
            avatarView.setOnClickListener(null);
            avatarView = null;
        }

        if (messageButton != null) {
            messageButton.setOnClickListener(null);
            messageButton = null;
        }

        if (messageImage != null) {
            messageImage.setOnClickListener(null);
            messageImage = null;
        }
    }
}
