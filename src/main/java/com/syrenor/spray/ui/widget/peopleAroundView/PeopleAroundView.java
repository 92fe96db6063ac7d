/*
 * Shows a wheel for picking how many nearby people to target, with up and down arrow buttons and a
 * distance label. A wheel selection is published to an injected SelectedPeopleAround subject. A
 * merged stream of people-around, selected-count and location updates recomputes the label from
 * the latest values. An interest-selection subject, observed while the view is attached, either
 * locks the wheel to the number of distinct users matching the chosen interests (state 2) or
 * unlocks it (state 1). setUsers must have been called before a state 2 selection arrives for that
 * count to be found.
 */
package com.syrenor.spray.ui.widget.peopleAroundView;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.syrenor.spray.ImperialUnits;
import com.syrenor.spray.InterestSelectHandler;
import com.syrenor.spray.R;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.realm.models.PeopleAround;
import com.syrenor.spray.realm.models.SelectedPeopleAround;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.widget.BindToLifecycleFrameView;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.ui.widget.group.interests.SelectableInterest;
import com.syrenor.spray.ui.widget.group.interests.SelectedInterests;
import com.syrenor.spray.ui.widget.radars.UserCoordinates;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.UserUtils;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public class PeopleAroundView extends BindToLifecycleFrameView implements
		View.OnClickListener, WheelView.OnWheelViewListener {

	/**
	 * Each emission while attached is passed to setSelectedInterestState, which reshapes the
	 * wheel.
	 */
	@InterestSelectHandler
	@Inject
	private BehaviorSubject<SelectedInterests> interestSelectHandler;

	@ImperialUnits
	@Inject
	private BehaviorSubject<Boolean> usesImperialUnits;

	@Inject
	private BehaviorSubject<Location> locationObservable;

	@Inject
	private BehaviorSubject<PeopleAround> peopleAroundObservable;

	/**
	 * Receives the counts this view publishes, and is also one of the three sources that trigger a
	 * distance refresh.
	 */
	@Inject
	private BehaviorSubject<SelectedPeopleAround> selectedPeopleAroundBehaviorObservable;

	/**
	 * Null until setUsers is called; while null or empty, getIndividualUsers returns -1.
	 */
	private List<User> users;

	private WheelView wheelView;

	private ImageButton buttonUp;

	private ImageButton buttonDown;

	private CustomTextView distanceTextView;

	/**
	 * The count last published; comparing against it prevents emitting the same count twice.
	 */
	private int currentNumberOfPeople = 0;

	/**
	 * The upper bound for wheel items and for accepted selections; only setNumberOfPeople with
	 * setCurrentMax true changes it.
	 */
	private int currentMax = 0;

	public PeopleAroundView(Context context) {
		super(context);
		init(context);
	}

	public PeopleAroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PeopleAroundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The injected subjects stay null until this runs, and setDistanceObservable at the end of
		// init merges them.
		RoboGuice.getInjector(getContext()).injectMembers(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		View inflatedView = inflater.inflate(R.layout.view_people_around,
				this);
		buttonUp = (ImageButton) inflatedView
				.findViewById(R.id.number_of_people_arrow_up);
		buttonUp.setOnClickListener(this);
		buttonDown = (ImageButton) inflatedView
				.findViewById(R.id.number_of_people_arrow_down);
		buttonDown.setOnClickListener(this);
		distanceTextView = (CustomTextView) inflatedView
				.findViewById(R.id.distance_text_view);
		wheelView = (WheelView) inflatedView
				.findViewById(R.id.number_of_people_wheel);
		wheelView.setOffset(0);
		wheelView.setOnWheelViewListener(this);
		setDistanceObservable();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		interestSelectHandler
				.compose(RxLifecycle.<SelectedInterests> bindView(this))
				.subscribe(new OnNextSubscriber<SelectedInterests>() {

					@Override
					public void next(SelectedInterests selectedInterests) {
						if (selectedInterests != null) {
							setSelectedInterestState(selectedInterests);
						} else {
							setSelectedInterestState(new SelectedInterests(1));
						}
					}
				});
	}

	public void setNumberOfPeople(int num) {
		setNumberOfPeople(num, true);
	}

	/**
	 * Builds labels starting at "1": num 3 gives "1","2","3", while 0 or a negative num gives an
	 * empty wheel. Passing false shrinks the wheel without losing the full maximum.
	 */
	public void setNumberOfPeople(int num, boolean setCurrentMax) {
		if (setCurrentMax) {
			currentMax = num;
		}
		if (wheelView != null) {
			List<String> numList = new ArrayList<String>();
			for (int i = 1; i <= num; i += 1) {
				numList.add("" + i);
			}
			wheelView.setItems(numList);
		}
	}

	public void setCompressed(boolean isCompressed) {
		if (buttonUp != null) {
			buttonUp.setVisibility(isCompressed ? View.GONE : View.VISIBLE);
		}
		if (buttonDown != null) {
			buttonDown.setVisibility(isCompressed ? View.GONE : View.VISIBLE);
		}
		if (distanceTextView != null) {
			distanceTextView.setVisibility(isCompressed ? View.GONE : View.VISIBLE);
		}
		// Refills the wheel with the full range, which also replaces any interest-filtered count.
		setNumberOfPeople(currentMax);
	}

	@Override
	public void onSelected(int selectedIndex) {
		// The index is taken as the count and must lie within 0..currentMax; a repeat of the
		// current count is ignored.
		if (selectedIndex >= 0 && selectedIndex <= currentMax) {
			if (currentNumberOfPeople != selectedIndex) {
				setButtonStates(selectedIndex);
				updateSelectedPeopleAround(selectedIndex);
			}
		}
	}

	private void updateSelectedPeopleAround(int selectedIndex) {
		updateSelectedPeopleAround(selectedIndex, 2);
	}

	/**
	 * validDefinedBy is 2 for wheel selections and 3 for interest filtering; nothing is emitted if
	 * the count is unchanged.
	 */
	private void updateSelectedPeopleAround(int selectedIndex,
			int validDefinedBy) {
		if (currentNumberOfPeople != selectedIndex) {
			currentNumberOfPeople = selectedIndex;
			selectedPeopleAroundBehaviorObservable
					.onNext(new SelectedPeopleAround(currentNumberOfPeople,
							validDefinedBy));
		}
	}

	/**
	 * Example with currentMax 5: index 5 enables the down arrow and makes the up arrow passive.
	 * Index 0 leaves the down arrow untouched.
	 */
	private void setButtonStates(int selectedIndex) {
		if (selectedIndex == 1) {
			setButton(buttonDown, R.drawable.ico_arrow_list_down_passive, false);
		} else if (selectedIndex > 1) {
			setButton(buttonDown, R.drawable.selector_list_person_down, true);
		}
		if (selectedIndex == currentMax) {
			setButton(buttonUp, R.drawable.ico_arrow_list_up_passive, false);
		} else if (selectedIndex < currentMax) {
			setButton(buttonUp, R.drawable.selector_list_person_up, true);
		}
	}

	@SuppressWarnings("unchecked")
	private void setDistanceObservable() {
		// Refresh the distance label whenever the people around, the selected count or the location changes
		Observable<Object> valuesUpdatedObservable = Observable
				.merge(peopleAroundObservable,
						selectedPeopleAroundBehaviorObservable,
						locationObservable);
		// The emitted value is ignored; each refresh reads the latest subject values through
		// getValue and runs only while the lifecycle binding is active.
		bindToLifecycle(valuesUpdatedObservable).subscribe(
				new SafeAction<Object>(new Action1<Object>() {

					@Override
					public void call(Object t) {
						if (distanceTextView != null) {
							Location userLocation = locationObservable
									.getValue();
							// Needs at least one coordinate, and a count of at least 1 and at most
							// one more than the number of coordinates. Example: 3 coordinates and a
							// count of 4 passes, is clamped to 3 and uses index 2.
							if (userLocation != null
									&& peopleAroundObservable.getValue() != null
									&& (currentNumberOfPeople - 1 >= 0)
									&& !peopleAroundObservable.getValue()
											.getUserCoordinates().isEmpty()
									&& (peopleAroundObservable.getValue()
											.getUserCoordinates().size() + 1 >= currentNumberOfPeople)) {
								List<UserCoordinates> userCoordinates = peopleAroundObservable
										.getValue().getUserCoordinates();
								// The clamp is written back to currentNumberOfPeople without being
								// published, so a later wheel selection equal to the clamped value
								// counts as no change.
								currentNumberOfPeople = Math.min(
										userCoordinates.size(),
										currentNumberOfPeople);
								UserCoordinates userLocObj = userCoordinates
										.get(currentNumberOfPeople - 1);
								Location otherUserLocation = userLocObj
										.getLocation();
								if (otherUserLocation != null) {
									// Location.distanceTo gives metres; formatting to the user's
									// unit system is left to Utils.formatDistance.
									String distText = Utils
											.formatDistance(
													otherUserLocation
															.distanceTo(userLocation),
													getContext(),
													usesImperialUnits
															.getValue());
									// The plural form follows the clamped count.
									distanceTextView.setText(String.format(
											getResources().getQuantityString(
													R.plurals.distance_away,
													currentNumberOfPeople),
											distText));
								}
							}

						}
					}
				}));
	}

	@Override
	public void onClick(View view) {
		// The up arrow calls scrollDownBy and the down arrow scrollUpBy; the resulting selection
		// reaches onSelected through the wheel listener.
		switch (view.getId()) {
		case R.id.number_of_people_arrow_up:
			wheelView.scrollDownBy(1);
			break;
		case R.id.number_of_people_arrow_down:
			wheelView.scrollUpBy(1);
			break;
		}
	}

	/**
	 * The null check covers buttons already cleared by destroy.
	 */
	private void setButton(ImageButton buttonUp, int res, boolean enabled) {
		if (buttonUp != null) {
			buttonUp.setImageResource(res);
			buttonUp.setEnabled(enabled);
		}
	}

	/**
	 * State 2 locks both arrows, stops scrolling and detaches the listener, so the filtered count
	 * cannot be overridden from the wheel. State 1 restores scrolling, the listener and the arrows
	 * as if at the maximum. Any other state keeps num at currentMax.
	 */
	public void setSelectedInterestState(SelectedInterests selectedInterests) {
		if (wheelView != null) {
			int num = currentMax;
			if (selectedInterests.getState() == 2) {
				setButton(buttonDown, R.drawable.ico_arrow_list_down_passive,
						false);
				setButton(buttonUp, R.drawable.ico_arrow_list_up_passive, false);
				wheelView.setScrollingEnabled(false);
				wheelView.setOnWheelViewListener(null);
				num = getIndividualUsers(selectedInterests
						.getSelectableInterestList());
			} else if (selectedInterests.getState() == 1) {
				wheelView.setScrollingEnabled(true);
				wheelView.setOnWheelViewListener(PeopleAroundView.this);
				setButtonStates(currentMax);
			}
			// A count above currentMax changes nothing. A count of 0 or -1 leaves the wheel
			// empty and keeps currentMax.
			if (num <= currentMax) {
				if (num > 0) {
					setNumberOfPeople(num, false);
				} else {
					setNumberOfPeople(num, false);
				}
				// In state 1 this publishes currentMax; in state 2 it publishes the filtered
				// count, which may be -1 or 0.
				updateSelectedPeopleAround(num, 3);
			}
		}
	}

	/**
	 * Counts distinct users from users who appear in at least one interest that has a non-null
	 * interest and a non-empty user list. Duplicates are detected with
	 * UserUtils.containServerUser. Example: users A, B, C with interests holding {A, B} and {B}
	 * gives 2. It returns -1 when either list is null or empty.
	 */
	private int getIndividualUsers(List<SelectableInterest> selectableList) {
		int num = -1;
		if (selectableList != null && selectableList.size() > 0
				&& users != null && users.size() > 0) {

			List<User> userlist = new ArrayList<User>();
			for (SelectableInterest selectableInterest : selectableList) {
				if (selectableInterest.getInterest() != null
						&& selectableInterest.getUsers() != null
						&& selectableInterest.getUsers().size() > 0) {
					for (User user : users) {
						if (UserUtils.containServerUser(selectableInterest.getUsers(),
								user)) {
							if(!UserUtils.containServerUser(userlist, user)) {
								userlist.add(user);
							}
						}
					}
				}
			}
			num = userlist.size();
		}
		return num;
	}

	/**
	 * Releases the wheel and the button listeners; other methods null-check these fields
	 * afterwards. The subscriptions are left to their lifecycle bindings.
	 */
	public void destroy() {
		if (wheelView != null) {
			wheelView.destroy();
			wheelView = null;
		}

		if (buttonUp != null) {
			buttonUp.setOnClickListener(null);
			buttonUp = null;
		}
		if (buttonDown != null) {
			buttonDown.setOnClickListener(null);
			buttonDown = null;
		}
		if (distanceTextView != null) {
			distanceTextView = null;
		}
	}

	public void setUsers(List<User> listUsers) {
		// The list is stored by reference and is only read on the next state 2 interest selection;
		// nothing is recounted here.
		users = listUsers;
	}

}
