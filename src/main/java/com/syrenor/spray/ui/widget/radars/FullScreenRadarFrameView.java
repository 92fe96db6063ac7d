/*
 * Drives a full-screen radar panel that switches between a normal layout and a compressed one,
 * where the top holder's layout weight moves between 0.7 and 0.05. Setup inflates the layout,
 * injects the shared BehaviorSubjects, looks up the child views and then subscribes to those
 * subjects through bindToLifecycle. Location-permission, selected-people and radar-state updates
 * set the people count, the issue view and the sonar animation. A changed PeopleAround triggers an
 * interests request, whose answer passes through a local subject to the interests group and the
 * people view. showAnimation and hideAnimation switch the layout with weight and alpha animations,
 * and an upward fling on the bottom buttons publishes new visibility and radar states.
 */
package com.syrenor.spray.ui.widget.radars;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrenor.spray.FullScreenRadarVisibility;
import com.syrenor.spray.ImperialUnits;
import com.syrenor.spray.LocationPermission;
import com.syrenor.spray.R;
import com.syrenor.spray.SprayBoxRadarViewVisibility;
import com.syrenor.spray.api.InterestApi;
import com.syrenor.spray.realm.models.PeopleAround;
import com.syrenor.spray.realm.models.SelectedPeopleAround;
import com.syrenor.spray.ui.widget.BindToLifecycleFrameView;
import com.syrenor.spray.ui.widget.LocationIssueView;
import com.syrenor.spray.ui.widget.group.interests.RadarInterestsGroupView;
import com.syrenor.spray.ui.widget.group.interests.SelectableInterest;
import com.syrenor.spray.ui.widget.group.interests.SelectedInterests;
import com.syrenor.spray.ui.widget.peopleAroundView.PeopleAroundView;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

import rx.subjects.BehaviorSubject;

/**
 * Acts as the click listener for the close, new-spray and reset views wired up in loadViews.
 */
public class FullScreenRadarFrameView extends BindToLifecycleFrameView implements View.OnClickListener {

    //constans for showing/hiding state
    public static final int SHOWN = 1;
    /**
     * HIDDEN is what an upward fling publishes on fullScreenRadarVisibility, and only while that
     * subject currently holds SHOWN.
     */
    public static final int HIDDEN = 2;

    /**
     * Layout weights for topViewHolder, whose height is set to 0 so the weight alone decides its
     * share of the parent LinearLayout.
     */
    private final float TOP_VIEW_COMPRESSED_WEIGHT = 0.05f;
    private final float TOP_VIEW_NORMAL_WEIGHT = 0.7f;
    /**
     * Taken from selectedPeopleAround whenever it reports a defined selection.
     */
    private int currentNumberOfPeople = 0;

    /**
     * Its states start or stop the sonar animation, and the fling listener also pushes state 4
     * onto it.
     */
    @SprayBoxRadarViewVisibility
    @Inject
    private BehaviorSubject<RadarView.RadarViewState> sprayBoxRadarViewVisibility;
    /**
     * Carries the location issue type: 0 hides the issue view, and 1 or 2 show it while the panel
     * is expanded.
     */
    @LocationPermission
    @Inject
    private BehaviorSubject<Integer> locationPermissionObservable;
    @ImperialUnits
    @Inject
    private BehaviorSubject<Boolean> usesImperialUnits;
    @FullScreenRadarVisibility
    @Inject
    private BehaviorSubject<Integer> fullScreenRadarVisibility;
    @Inject
    private BehaviorSubject<SelectedPeopleAround> selectedPeopleAroundBehaviorObservable;
    @Inject
    private BehaviorSubject<PeopleAround> peopleAroundObservable;

    /**
     * Created with a null initial value, so every subscriber first gets null, which
     * setObservableForCommonInterest ignores.
     */
    private BehaviorSubject<List<SelectableInterest>> peopleAroundInterestSubject;

    @Inject
    private InterestApi interestApi;

    /**
     * Starts at -1 so the first radar state that arrives is acted on unless it is itself -1; later
     * repeats of the same state are ignored.
     */
    private int currentAnimationState = -1;

    private LocationIssueView locationIssueView;

    private PeopleAroundView peopleAroundView;


    private AnimatedSonarView animatedSonarView;
    private RadarInterestsGroupView interestsGroupView;
    private Button newSprayButton;
    private TextView tapToSendTextView;

    private FrameLayout topViewHolder;

    //animation constants
    private final int ALPHA_ANIM_DURATION = 200;
    private final int COMPRESS_ANIM_DURATION_SHOW = 300;
    private final int COMPRESS_ANIM_DURATION_HIDE = 300;

    /**
     * The interest holder, bottom button holder and top label, faded out and in together and
     * hidden at once by prepareForAnimation.
     */
    private ArrayList<View> animatedViews;

    /**
     * True while the top holder uses the compressed weight; showAnimation and hideAnimation each
     * act only from the opposite state.
     */
    private boolean isCompressed;

    public FullScreenRadarFrameView(Context context) {
        super(context);
        init();
    }

    public FullScreenRadarFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullScreenRadarFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * The order matters: views must exist before injection users touch them, and loadViews must
     * finish before any subscribe, because a BehaviorSubject replays its latest value at once and
     * the handlers use the child views.
     */
    private void init() {
        // The raw List cast lets null be passed as the initial value.
        peopleAroundInterestSubject = BehaviorSubject.create((List) null);

        LayoutInflater.from(getContext()).inflate(R.layout.view_fullscreen_radar, this);

        RoboGuice.getInjector(getContext()).injectMembers(this);

        loadViews();

        setObservableForCommonInterest();

        bindToLifecycle(selectedPeopleAroundBehaviorObservable).subscribe(new OnNextSubscriber<SelectedPeopleAround>() {
            @Override
            public void next(SelectedPeopleAround selectedPeopleAround) {
                // Undefined selections are skipped entirely, so the new-spray button stays
                // disabled until a defined one arrives; only getDefineBy() == 1 pushes the count
                // to the people view.
                if (selectedPeopleAround.isDefine()) {
                    currentNumberOfPeople = selectedPeopleAround.getSelectedNumber();
                    if (peopleAroundView != null && selectedPeopleAround.getDefineBy() == 1) {
                        peopleAroundView.setNumberOfPeople(currentNumberOfPeople);
                    }
                    if (newSprayButton != null)
                        newSprayButton.setEnabled(true);
                }
            }
        });

        bindToLifecycle(locationPermissionObservable).subscribe(new OnNextSubscriber<Integer>() {
            @Override
            public void next(Integer integer) {
                locationIssueView.setIssueType(integer);
                // Permission state 0 first resets the shown count to 0, then replaces it with the
                // latest cached PeopleAround count if there is one.
                if (integer == 0) {
                    locationIssueView.hide();
                    peopleAroundView.setNumberOfPeople(0);
                    getNumberOfPeopleAround();
                } else if (integer == 1 || integer == 2) {
                    // While compressed the issue view stays hidden and the count shows the maximum
                    // limit instead, matching what hideAnimation does at its end.
                    if (!isCompressed) {
                        locationIssueView.show();
                    } else {
                        if(peopleAroundView!=null)
                            peopleAroundView.setNumberOfPeople(Utils.MAX_NEARBY_PEOPLE_LIMIT);
                    }
                }
            }

        });

        setObservableForUsersAround();

        setObservableForRadarVisibility();
    }

    private void setObservableForRadarVisibility() {
        bindToLifecycle(sprayBoxRadarViewVisibility).subscribe(new OnNextSubscriber<RadarView.RadarViewState>() {
            @Override
            public void next(RadarView.RadarViewState radarViewState) {

                // Only a change of state acts, for example 1 then 2 starts the sonar once per
                // change, and 3 stops it; other values just update the stored state.
                if (currentAnimationState != radarViewState.state) {

                    switch (radarViewState.state) {
                        case 1:
                        case 2:
                        case 4:
                            animatedSonarView.startAnimation();
                            break;
                        case 3:
                            animatedSonarView.stopAnimation();
                            break;
                        default:
                            break;
                    }
                    currentAnimationState = radarViewState.state;
                }
            }
        });
    }

    private void setObservableForUsersAround() {
        bindToLifecycle(peopleAroundObservable).subscribe(new OnNextSubscriber<PeopleAround>() {
            @Override
            public void next(final PeopleAround peopleAround) {
                if (peopleAround != null) {
                    // Computed before lastPeopleAround is overwritten on the next line, because
                    // the comparison needs the previous value.
                    final boolean shouldLoadUsersInterests = areThereNewPeopleAround(peopleAround);
                    lastPeopleAround = peopleAround;
                    if (shouldLoadUsersInterests) {

                        if (peopleAroundView != null)
                            peopleAroundView.setNumberOfPeople(peopleAround.getNumberOfPeopleAround());

                        // Remembers which update this request is for; if a newer PeopleAround
                        // arrives before the answer, the reference check below fails and the stale
                        // list is dropped.
                        lastRequestedPeopleAround = peopleAround;
                        bindToLifecycle(interestApi.getUsersInterests(peopleAround.getPeopleAround())).subscribe(new OnNextSubscriber<List<SelectableInterest>>() {
                            @Override
                            public void next(List<SelectableInterest> value) {
                                if (peopleAround == lastRequestedPeopleAround)
                                    peopleAroundInterestSubject.onNext(value);
                            }

                            @Override
                            public void error(Throwable throwable) {
                                super.error(throwable);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * True when there is no previous value, the count changed, or the new coordinates lack one of
     * the old ones. Example: old count 2 with {A,B}, new count 2 with {A,C} gives true; new {B,A}
     * gives false and no request.
     */
    private boolean areThereNewPeopleAround(PeopleAround peopleAround) {
        return lastPeopleAround == null || peopleAround.getNumberOfPeopleAround() != lastPeopleAround.getNumberOfPeopleAround() || !peopleAround.getUserCoordinates().containsAll(lastPeopleAround.getUserCoordinates());

    }

    private PeopleAround lastPeopleAround;

    private PeopleAround lastRequestedPeopleAround;

    private void setObservableForCommonInterest() {
        // Null values, including the subject's initial one, are skipped; lastPeopleAround is read
        // at delivery time, so the users shown come from the latest update.
        bindToLifecycle(peopleAroundInterestSubject).subscribe(new OnNextSubscriber<List<SelectableInterest>>() {
            @Override
            public void next(final List<SelectableInterest> value) {
                if (value != null) {
                    interestsGroupView.hideCategoryName();
                    interestsGroupView.setSelectableInterests(value, lastPeopleAround.getPeopleAround());
                    peopleAroundView.setUsers(lastPeopleAround.getPeopleAround());
                }
            }
        });
    }

    /**
     * Looks up the children of view_fullscreen_radar and sets their starting state, expanded and
     * not compressed.
     */
    private void loadViews() {

        // view_fullscreen_radar.xml
        peopleAroundView = (PeopleAroundView) findViewById(R.id.view_fullscreen_people_around_view);
        // Shows the maximum limit until real counts arrive from the subscriptions.
        peopleAroundView.setNumberOfPeople(Utils.MAX_NEARBY_PEOPLE_LIMIT);

        View doneButton = findViewById(R.id.view_fullscreen_radar_closeButton);
        doneButton.setOnClickListener(this);

        newSprayButton = (Button) findViewById(R.id.view_fullscreen_radar_newSprayButton);

        locationIssueView = (LocationIssueView) findViewById(R.id.view_fullscreen_location_issue_view);

        newSprayButton.setOnClickListener(this);
        // Enabled only by a defined selection in the selectedPeopleAround handler.
        newSprayButton.setEnabled(false);

        animatedSonarView = (AnimatedSonarView) findViewById(R.id.view_fullscreen_radar_peopleAroundSpinner);

        LinearLayout interestHolder = (LinearLayout) findViewById(R.id.view_fullscreen_radar_category_interests_holderLl);
        interestsGroupView = (RadarInterestsGroupView) findViewById(R.id.view_fullscreen_radar_category_interests_box);
        LinearLayout bottomButtonsHolder = (LinearLayout) findViewById(R.id.view_fullscreen_radar_bottomButttonsHolderLl);
        //detector for gesture on whole view that holds buttons for showing radar
        final GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(getContext(), new FullScreenRadarGestureListener());
        // Returning the detector's result lets onDown claim the touch so the later fling events
        // reach this listener.
        bottomButtonsHolder.setOnTouchListener((view, event) -> gestureDetectorCompat.onTouchEvent(event));


        tapToSendTextView = (TextView) findViewById(R.id.view_fullscreen_radar_tapToSendTextView);
        tapToSendTextView.setVisibility(View.GONE);


        TextView topInfoLabel = (TextView) findViewById(R.id.view_fullscreen_radar_category_label);


        View clearInterestsTextView = findViewById(R.id.view_fullscreen_radar_resetTextView);
        clearInterestsTextView.setOnClickListener(this);


        // Gathered so the show and hide animations can fade these three views as a group.
        animatedViews = new ArrayList<>();

        animatedViews.add(interestHolder);
        animatedViews.add(bottomButtonsHolder);
        animatedViews.add(topInfoLabel);

        topViewHolder = (FrameLayout) findViewById(R.id.view_fullscreen_radar_top_viewHolder);


        isCompressed = false;
        peopleAroundView.setCompressed(isCompressed);

    }

    /**
     * Switches to the compressed layout at once, with no animation: it hides the grouped views and
     * shows the tap label, which is the state showAnimation expects to start from.
     */
    public void setViewAsCompressed() {

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, TOP_VIEW_COMPRESSED_WEIGHT);
        topViewHolder.setLayoutParams(param);
        isCompressed = true;

        prepareForAnimation();
        tapToSendTextView.setVisibility(View.VISIBLE);
        peopleAroundView.setCompressed(isCompressed);
        deselectInterests();
        locationIssueView.hide();
    }

    /**
     * Clears the interests group and also resets the people view's selected-interest state,
     * whereas the reset view's click only clears the group.
     */
    private void deselectInterests() {
        interestsGroupView.deselectAll();
        peopleAroundView.setSelectedInterestState(new SelectedInterests(1));
    }


    @Override
    public void onClick(View v) {
        // Close and new-spray post BaseEvent codes 22 and 3 on the shared event bus, and reset
        // only deselects interests locally.
        switch (v.getId()) {
            case R.id.view_fullscreen_radar_closeButton:
                EventBusProvider.getInstance().post(new BaseEvent.BaseEventBuilder(22).build());
                break;
            case R.id.view_fullscreen_radar_newSprayButton:
                EventBusProvider.getInstance().post(new BaseEvent.BaseEventBuilder(3).build());
                break;
            case R.id.view_fullscreen_radar_resetTextView:
                interestsGroupView.deselectAll();
                break;
        }
    }

    /**
     * Does nothing unless compressed. It grows the top weight from 0.05 to 0.7 over 300 ms, fades
     * the tap label out as it starts and fades the grouped views in when it ends. isCompressed
     * flips at once, so a second call during the animation is ignored.
     */
    public void showAnimation() {

        if (isCompressed) {
            if (locationIssueView.getIssueType() != 0)
                locationIssueView.show();

            final ValueAnimator valueAnimator = compressAnimation(TOP_VIEW_COMPRESSED_WEIGHT, TOP_VIEW_NORMAL_WEIGHT);
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    alphaAnimationView(tapToSendTextView, 1f, 0f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    alphaAnimationViewList(0f, 1f);
                }
            });
            valueAnimator.setDuration(COMPRESS_ANIM_DURATION_SHOW).start();

            isCompressed = false;
            peopleAroundView.setCompressed(isCompressed);

        }
    }


    /**
     * Mirrors showAnimation: only when expanded, it hides the issue view and clears interests,
     * then shrinks the weight. At the end it shows the maximum limit if a location issue is set,
     * or else the latest cached count.
     */
    public void hideAnimation() {
        if (!isCompressed) {

            locationIssueView.hide();

            deselectInterests();

            final ValueAnimator valueAnimator = compressAnimation(TOP_VIEW_NORMAL_WEIGHT, TOP_VIEW_COMPRESSED_WEIGHT);
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    alphaAnimationViewList(1f, 0f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    alphaAnimationView(tapToSendTextView, 0f, 1f);

                    if (locationIssueView.getIssueType() != 0) {
                        if (peopleAroundView != null)
                            peopleAroundView.setNumberOfPeople(Utils.MAX_NEARBY_PEOPLE_LIMIT);
                    } else {
                        getNumberOfPeopleAround();
                    }
                }
            });
            valueAnimator.setDuration(COMPRESS_ANIM_DURATION_HIDE).start();

            isCompressed = true;
            peopleAroundView.setCompressed(isCompressed);
        }
    }

    /**
     * Returns an unstarted animator, and callers set the duration and start it; each frame builds
     * fresh LayoutParams with height 0 so the animated weight resizes the holder.
     */
    private ValueAnimator compressAnimation(float startValue, float endValue) {

        final ValueAnimator anim = ValueAnimator.ofFloat(startValue, endValue);
        anim.addUpdateListener(valueAnimator -> {
            float val = (Float) valueAnimator.getAnimatedValue();
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, val);

            if (topViewHolder != null)
                topViewHolder.setLayoutParams(param);
        });
        return anim;
    }

    /**
     * Sets the grouped views to GONE directly, so a later fade-in ends by making them VISIBLE.
     */
    private void prepareForAnimation() {
        for (View view : animatedViews) {
            if (view != null)
                view.setVisibility(View.GONE);
        }
    }

    /**
     * Each play call has no ordering links, so all fades start together when the set starts.
     */
    private void alphaAnimationViewList(float startValue, float endValue) {
        if (animatedViews != null) {
            AnimatorSet animatorSet = new AnimatorSet();

            for (View view : animatedViews) {
                if (view != null)
                    animatorSet.play(createAlphaAnimation(view, startValue, endValue));
            }
            animatorSet.start();
        }
    }


    /**
     * A null view still gets an empty set started, which does nothing visible.
     */
    private void alphaAnimationView(View view, float startValue, float endValue) {
        AnimatorSet animatorSet = new AnimatorSet();
        if (view != null) {
            animatorSet.play(createAlphaAnimation(view, startValue, endValue));
        }
        animatorSet.start();
    }

    /**
     * The end listener flips visibility: a VISIBLE view becomes GONE after a fade-out and a GONE
     * view becomes VISIBLE after a fade-in, while an INVISIBLE view is left unchanged.
     */
    private ObjectAnimator createAlphaAnimation(View view, float startValue, float endValue) {
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(view, "alpha", startValue, endValue);
        alphaAnimation.setDuration(ALPHA_ANIM_DURATION);
        alphaAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (view.getVisibility() == View.GONE)
                    view.setVisibility(View.VISIBLE);
                else if (view.getVisibility() == View.VISIBLE)
                    view.setVisibility(View.GONE);
            }
        });
        return alphaAnimation;
    }

    /**
     * Reads the subject's latest cached value rather than waiting for a new emission, and does
     * nothing while none exists.
     */
    private void getNumberOfPeopleAround() {
        if (peopleAroundView != null && peopleAroundObservable != null && peopleAroundObservable.getValue() != null)
            peopleAroundView.setNumberOfPeople(peopleAroundObservable.getValue().getNumberOfPeopleAround());
    }

    /**
     * Drops view references, removes the new-spray click listener and destroys the people view;
     * the methods that use these fields without null checks, such as setViewAsCompressed, expect
     * it not to have run.
     */
    public void destroy() {
        if (animatedViews != null) {
            animatedViews.clear();
            animatedViews = null;
        }
        if (interestsGroupView != null) {
            interestsGroupView = null;
        }
        if (topViewHolder != null) {
            topViewHolder = null;
        }

        if (tapToSendTextView != null) {
            tapToSendTextView = null;
        }

        if (newSprayButton != null) {
            newSprayButton.setOnClickListener(null);
            newSprayButton = null;
        }

        if (peopleAroundView != null) {
            peopleAroundView.destroy();
            peopleAroundView = null;
        }
    }

    /**
     * Handles gestures on the bottom buttons holder and only reacts to flings.
     */
    class FullScreenRadarGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // A start rawY greater than the end rawY means an upward fling. It then publishes
            // HIDDEN and radar state 4, which the radar-state subscriber maps to starting the
            // sonar.
            if (e1.getRawY() > e2.getRawY() &&
                    fullScreenRadarVisibility.getValue() != null &&
                    fullScreenRadarVisibility.getValue().intValue() == SHOWN) {
                fullScreenRadarVisibility.onNext(HIDDEN);
                sprayBoxRadarViewVisibility.onNext(new RadarView.RadarViewState(4));
            }

            return true;
        }
    }
}
