/*
 * Shows overlapping avatars of the users who joined a spray, plus a label summarising the count.
 * setUserDaoAndSprayId starts a lifecycle-bound UserDao load for a Spray carrying only that id.
 * Each emitted list replaces the stored users, updates the label and rebuilds up to ten avatars.
 * Tapping the view posts a BaseEvent with code 26 and the stored list to the event bus. That list
 * is null if the view is tapped before the first load emits.
 */
package com.syrenor.spray.ui.widget.peoplejoinedview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.daos.UserDao;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.ui.widget.BindToLifecycleFrameView;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.UserUtils;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class PeopleJoinedAvatarView extends BindToLifecycleFrameView implements
		View.OnClickListener {

	private FrameLayout avatarHolderView;

	private CustomTextView peopleAroundTextView;

	/**
	 * The latest loaded list; it is sent with the click event.
	 */
	private List<User> peopleJoinedSpray;

	public PeopleJoinedAvatarView(Context context) {
		super(context);
		init(context);
	}

	public PeopleJoinedAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PeopleJoinedAvatarView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		RoboGuice.getInjector(getContext()).injectMembers(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		View inflatedView = inflater.inflate(
				R.layout.view_people_joined_avatar_view, this);
		avatarHolderView = (FrameLayout) inflatedView
				.findViewById(R.id.people_around_avatar_holder_view);
		peopleAroundTextView = (CustomTextView) inflatedView
				.findViewById(R.id.people_around_text_view);
		setOnClickListener(this);
	}

	private void loadJoinedPeople(UserDao userDao, long sprayId) {
		// Only the id is set on this Spray, which is all the query receives.
		Spray spray = new Spray();
		spray.setId(sprayId);
		bindToLifecycle(userDao.loadJoinedPeople(spray)).subscribe(
				new OnNextSubscriber<List<User>>() {

					@Override
					public void next(List<User> peopleJoinedSpray) {
						PeopleJoinedAvatarView.this.peopleJoinedSpray = peopleJoinedSpray;
						// size() is read directly, so the emitted list must not be null.
						setPeopleJoinedLabel(peopleJoinedSpray.size());
						initAvatarViews();
					}
				});
	}

	/**
	 * An AvatarView is built for every user, although addAvatarViews attaches at most ten.
	 */
	private void initAvatarViews() {
		List<AvatarView> avatarViews = null;
		if (peopleJoinedSpray != null) {
			avatarViews = createAvatarList(peopleJoinedSpray);
		}
		if (avatarViews != null) {
			addAvatarViews(avatarViews);
		}
	}

	private List<AvatarView> createAvatarList(List<User> peopleJoinedSpray) {
		List<AvatarView> avatarViews = new ArrayList<AvatarView>();
		for (User user : peopleJoinedSpray) {
			avatarViews.add(createAvatarView(user));
		}
		return avatarViews;
	}

	/**
	 * Example: a 40 px image size gives a 20 px displacement, so avatar i sits at leftMargin 20*i
	 * and the tenth at 180. Clearing first makes each reload replace the avatars rather than stack
	 * them.
	 */
	private void addAvatarViews(List<AvatarView> avatarViews) {
		int imageWidth = (int) getResources().getDimension(
				R.dimen.sprayViewImageSize);
		// Each avatar overlaps the previous one by half its width
		int imageDisplacement = (int) (imageWidth / 2.0F);
		avatarHolderView.removeAllViews();
		for (int i = 0; i < avatarViews.size()
				&& i + 1 <= 10; i += 1) {
			FrameLayout.LayoutParams lp = new LayoutParams(imageWidth,
					imageWidth);
			lp.leftMargin = imageDisplacement * i;
			lp.topMargin = 0;
			avatarHolderView.addView(avatarViews.get(i), lp);
		}
	}

	private AvatarView createEmptyAvatarView() {
		AvatarView avatarView = new AvatarView(getContext());
		avatarView.setViewBackground(R.drawable.dashed_avatar_view);
		avatarView.showStroke();
		return avatarView;
	}

	/**
	 * A user without a thumbnail URL shows only the display name over the dashed background.
	 */
	private AvatarView createAvatarView(User user) {
		AvatarView avatarView = createEmptyAvatarView();
		String avatarPath = UserUtils.getUserThumbnailImageUrl(user);
		avatarView.setText(user.getDisplayName());
		avatarView.setTextSize(10);
		avatarView.setTextColor(Color.WHITE);
		if (avatarPath != null) {
			avatarView.setImage(avatarPath);
		}
		return avatarView;
	}

	private void setPeopleJoinedLabel(int peopleJoinedSprayCount) {
		// A count of 0 leaves the previous text. Above 10, only the overflow is formatted in (13
		// gives 3). From 1 to 10 a fixed string is shown.
		if (peopleJoinedSprayCount > 0 && peopleAroundTextView != null) {
			String peopleAroundString = "";
			if (peopleJoinedSprayCount > 10) {
				peopleAroundString = String.format(getContext().getString(
						R.string.people_are_going_to_this_spray),
						(peopleJoinedSprayCount - 10));
			} else {
				peopleAroundString = getContext().getString(
						R.string.people_are_going_to_this_spray_plural_last);
			}
			peopleAroundTextView.setText(peopleAroundString);
		}
	}

	/**
	 * Clears the avatars and drops both view references.
	 */
	public void destroy() {
		if (avatarHolderView != null) {
			avatarHolderView.removeAllViews();
			avatarHolderView = null;
		}
		if (peopleAroundTextView != null) {
			peopleAroundTextView = null;
		}
	}

	@Override
	public void onClick(View view) {
		BaseEvent be = new BaseEvent.BaseEventBuilder(26).setUserList(
				peopleJoinedSpray).build();
		EventBusProvider.getInstance().post(be);

	}

	public void setUserDaoAndSprayId(UserDao userDao, long sprayId) {
		loadJoinedPeople(userDao, sprayId);
	}
}
