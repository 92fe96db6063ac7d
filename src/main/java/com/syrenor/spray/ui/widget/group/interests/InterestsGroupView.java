/*
 * Shows SelectableInterest items in a horizontal staggered grid with two spans, and uses the
 * injected InterestLayout for the cells. setSelectableInterests counts, for each interest, how
 * many of the given users it contains and then replaces the adapter's data with that list.
 * getAdapter runs from GroupView.init after member injection, so interestLayout is already set
 * when it is used.
 */
package com.syrenor.spray.ui.widget.group.interests;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.group.GroupView;
import com.syrenor.spray.util.UserUtils;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class InterestsGroupView extends GroupView {

	@Inject
	protected InterestLayout interestLayout;

	public InterestsGroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InterestsGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InterestsGroupView(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		super.init();
	}

	@NonNull
	@Override
	protected RecyclingListAdapter getAdapter() {
		// GroupView reads the attributes before init, so color already holds the attribute value
		// here; with the Context-only constructor it stays black.
		interestLayout.setTextColor(color);

		// Orders by name. Same name with different ids orders by id, so such pairs never
		// compare as equal. A null or interest-less lhs also gives 1, and a null rhs gives -1.
		return new RecyclingListAdapter((lhs, rhs) -> {
			int result = 1;

			SelectableInterest msg1 = (SelectableInterest) lhs;
			SelectableInterest msg2 = (SelectableInterest) rhs;

			if (msg1 != null && msg1.getInterest() != null) {
				if (msg2 != null && msg2.getInterest() != null) {
					if (msg1.getInterest().getName().equals(msg2.getInterest().getName())
							&& msg1.getInterest().getId() != msg2.getInterest().getId()) {
						result = Utils.compare(msg1.getInterest().getId(), msg2.getInterest().getId());
					} else {
						// String.compareTo is case-sensitive, so uppercase names sort before
						// lowercase ones, e.g. "Zoo" comes before "apple".
						result = msg1.getInterest().getName().compareTo(msg2.getInterest().getName());
					}

				} else {
					result = -1;
				}
			}

			return result;
			}, interestLayout);
	}

	/**
	 * interests must not be null because the loop iterates it directly; users may be null or
	 * empty.
	 */
	public void setSelectableInterests(List<SelectableInterest> interests, List<User> users) {
		setNewData(addSelectableInterests(interests, users));
	}

	/**
	 * Count the given users that share each interest
	 *
	 * @param interests new loaded list
	 * @return list of elements
	 */
	private List<SelectableInterest> addSelectableInterests(final List<SelectableInterest> interests,
															List<User> users) {
		List<SelectableInterest> list = new ArrayList<>();

		for (SelectableInterest selectableInterest : interests) {
			// When there are no users, each interest keeps the user count it already had instead
			// of being reset to zero.
			if (users != null && users.size() > 0) {
				int countOfUsers = 0;
				for (User user : users) {
					// Each user counts at most once. For example, three users of whom two are
					// found by containServerUser give a count of 2.
					if (UserUtils.containServerUser(selectableInterest.getUsers(), user)) {
						countOfUsers++;
					}
				}
				// The count is written onto the caller's own objects, so the returned list shares
				// those items with the input.
				selectableInterest.setUserCount(countOfUsers);
			}
			list.add(selectableInterest);
		}

		return list;
	}

	@NonNull
	@Override
	protected RecyclerView.LayoutManager getLayoutManager() {
		// Two horizontal spans give two rows that scroll sideways; the gap strategy lets the
		// manager move items between spans to close gaps.
		StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
		manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
		return manager;
	}
}
