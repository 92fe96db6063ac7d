/*
 * Shows a header that either names the current city or runs a sonar animation with the count of
 * people around, switching as radar-state and city events arrive. Each constructor inflates the
 * layout, injects the subjects and subscribes. People-around values only update a stored count
 * string, while radar-state and city events drive changeState. The state field holds the last
 * saved mode, which STATE_PREVIOUS replays, so a new city name redraws whichever mode was last
 * saved. Each construction also pushes one location-update request.
 */
package com.syrenor.spray.ui.widget.radars;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.syrenor.spray.CurrentCity;
import com.syrenor.spray.R;
import com.syrenor.spray.SprayBoxRadarViewVisibility;
import com.syrenor.spray.business.location.RequestLocationUpdate;
import com.syrenor.spray.realm.models.SelectedPeopleAround;
import com.syrenor.spray.ui.widget.ColorAnimationView;
import com.syrenor.spray.util.DeviceUtils;
import com.syrenor.spray.util.FontManager;
import com.syrenor.spray.util.OnNextSubscriber;
import com.google.inject.Inject;
import com.hanks.htextview.HTextView;

import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class RadarView extends ColorAnimationView {
	/**
	 * State codes read by changeState and carried in RadarViewState; STATE_PREVIOUS means replay
	 * the stored state and is never stored itself.
	 */
	public static final int STATE_SMALL_RADAR_TO_GONE = 1;
	public static final int STATE_CITY = 2;
	public static final int STATE_SMALL_RADAR_TO_SHOW = 3;
	public static final int STATE_PREVIOUS = 4;

	/**
	 * Last saved mode; it starts as STATE_CITY, so a city event before any saved state shows the
	 * city name.
	 */
	private int state = STATE_CITY;

	private static final int WAVE_RADIUS = 120;
	@Inject
	@CurrentCity
	private BehaviorSubject<String> currentCitySubject;
	@Inject
	@RequestLocationUpdate
	private PublishSubject<Void> requestLocationUpdate;
	/**
	 * Both strings start empty, so showCity or showRadar before any event animates empty text
	 * rather than null.
	 */
	private String city = "";
	private String numberOfPeopleAround = "";

	@Inject
	private BehaviorSubject<SelectedPeopleAround> selectedPeopleAroundBehaviorSubject;
	@Inject
	private BehaviorSubject<Location> locationObservable;
	@Inject
	private FontManager fontManager;
	@Inject
	@SprayBoxRadarViewVisibility
	private BehaviorSubject<RadarViewState> sprayBoxRadarViewVisibility;

	private ProgressBar activityIndicator;
	private AnimatedSonarView animatedSonarView;
	private HTextView topTextView;

	public RadarView(Context context) {
		super(context);
		init();
	}

	/**
	 * Sizes the view to the tab width from DeviceUtils and to the parent's full height before
	 * inflating.
	 */
	public RadarView(Context context, boolean t) {
		super(context);
		ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(DeviceUtils.getNormalTabWidth(getContext()), FrameLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		init();
	}

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RadarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.radar_view_layout, this);
		// Injection must come before the font lookup and the subscriptions below, which read
		// injected fields.
		RoboGuice.getInjector(getContext()).injectMembers(this);

		activityIndicator = (ProgressBar) findViewById(R.id.activityIndicator);
		// Tints the spinner white; SRC_ATOP keeps the drawable's shape while replacing its color.
		activityIndicator.getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);
		animatedSonarView = (AnimatedSonarView) findViewById(R.id.animated_sonar_view);
		animatedSonarView.setWaveRadius(WAVE_RADIUS);
		topTextView = (HTextView) findViewById(R.id.topTextView);
		topTextView.setTypeface(fontManager.getTypeFace(0, getContext()));

		bindToLifecycle(selectedPeopleAroundBehaviorSubject).subscribe(new OnNextSubscriber<SelectedPeopleAround>() {
			@Override
			public void next(SelectedPeopleAround peopleAroundSelected) {
				// Only a defined selection hides the spinner and updates the count; the new count
				// appears on the next showRadar, not immediately.
				if (peopleAroundSelected != null && peopleAroundSelected.isDefine()) {
					activityIndicator.setVisibility(INVISIBLE);
					numberOfPeopleAround = "" + peopleAroundSelected.getSelectedNumber();
				}
			}
		});
		bindToLifecycle(sprayBoxRadarViewVisibility).subscribe(new OnNextSubscriber<RadarViewState>() {
			@Override
			public void next(RadarViewState radarViewState) {
				// Example: RadarViewState(3, true) stores 3 and shows the radar; RadarViewState(1)
				// hides the header without touching the stored state, so a later STATE_PREVIOUS
				// restores the last saved mode.
				if (radarViewState.isSaved && radarViewState.state != STATE_PREVIOUS)
					setState(radarViewState.state);
				changeState(radarViewState.state);
			}
		});
		// delay moves emissions off the main thread, so observeOn brings them back before views
		// are touched; a null city becomes empty text.
		bindToLifecycle(currentCitySubject).delay(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new OnNextSubscriber<String>() {
			@Override
			public void next(String selectedCity) {
				city = (selectedCity == null ? "" : selectedCity);
				changeState(STATE_PREVIOUS);
			}
		});
		// Fired after the subscriptions are in place, once for each constructed view.
		requestLocationUpdate.onNext(null);
	}

	private void changeState(int state) {
		switch (state) {
			case STATE_SMALL_RADAR_TO_GONE:
				navigationBarVisibility(false);
				break;
			case STATE_CITY:
				showCity();
				break;
			case STATE_SMALL_RADAR_TO_SHOW:
				showRadar();
				break;
			case STATE_PREVIOUS:
				// This recursion goes only one level, because the stored state is never
				// STATE_PREVIOUS; any other unknown code falls through with no effect.
				changeState(getState());
		}
	}

	private void showCity() {
		navigationBarVisibility(true);
		animatedSonarView.stopAnimation();
		topTextView.animateText(city);
	}

	private void showRadar() {
		navigationBarVisibility(true);
		animatedSonarView.startAnimation();
		topTextView.animateText(this.numberOfPeopleAround);
	}

	/**
	 * Hiding also stops the sonar; showing only reveals the text and leaves the sonar to showCity
	 * or showRadar.
	 */
	private void navigationBarVisibility(boolean isVisible) {
		if (isVisible) {
			topTextView.setVisibility(VISIBLE);
		} else {
			animatedSonarView.stopAnimation();
			topTextView.setVisibility(GONE);
		}
	}

	private void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	/**
	 * With isSaved true, RadarView stores the state for later STATE_PREVIOUS replays; the
	 * one-argument constructor leaves it false.
	 */
	public static class RadarViewState {
		public int state;
		public boolean isSaved;

		public RadarViewState(int state) {
			this(state, false);
		}

		public RadarViewState(int state, boolean isSaved) {
			this.state = state;
			this.isSaved = isSaved;
		}
	}
}
