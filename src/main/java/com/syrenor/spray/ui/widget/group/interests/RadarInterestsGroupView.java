/*
 * Turns the interest grid into a selectable one. Clicking a cell toggles that interest's
 * selection, redraws the list and publishes a SelectedInterests on the injected BehaviorSubject:
 * state 2 with the selected items while any remain selected, or state 1 with no list when none
 * are. deselectAll clears every selection and publishes state 1. Items sort with the highest user
 * count first and always show that count.
 */
package com.syrenor.spray.ui.widget.group.interests;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.syrenor.spray.InterestSelectHandler;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import rx.subjects.BehaviorSubject;

public class RadarInterestsGroupView extends InterestsGroupView implements View.OnClickListener {

	@InterestSelectHandler
	@Inject
	private BehaviorSubject<SelectedInterests> interestSelectHandler;

	public RadarInterestsGroupView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public RadarInterestsGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadarInterestsGroupView(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		super.init();
		// The adapter exists only after super.init has run prepareList, so the listener must be
		// set after that call.
		adapter.setClickListener(this);
	}

	@NonNull
	@Override
	protected RecyclingListAdapter getAdapter() {
		// The layout is configured before the adapter is built so that every holder it creates
		// gets these settings; a background of -1 from no attribute is skipped by InterestLayout.
		interestLayout.setTextColor(color);
		interestLayout.setBackground(background);
		interestLayout.showNumberOfUsers(true);

		return new RecyclingListAdapter((lhs, rhs) -> {
			int result = 1;

			SelectableInterest msg1 = (SelectableInterest) lhs;
			SelectableInterest msg2 = (SelectableInterest) rhs;

			if (msg1 != null && msg1.getInterest() != null) {
				if (msg2 != null && msg2.getInterest() != null) {
					if (msg1.getInterest().getName().equals(msg2.getInterest().getName())
							&& msg1.getInterest().getId() != msg2.getInterest().getId()) {
						// A higher user count sorts first: counts 5 and 2 give -(5-2) = -3, which
						// puts the first item ahead.
						result = -(msg1.getUserCount() - msg2.getUserCount());
						if (result == 0) {
							// When counts tie, type decides first and then id.
							result = msg1.getInterest().getType().compareTo(msg2.getInterest().getType());
						}
						if (result == 0) {
							result = Utils.compare(msg1.getInterest().getId(), msg2.getInterest().getId());
						}
					} else {
						// This branch covers different names, or the same name with the same id;
						// count still comes first, then name, or type when the names match.
						result = -(msg1.getUserCount() - msg2.getUserCount());
						if (result == 0) {
							if (msg1.getInterest().getName().equals(msg2.getInterest().getName())) {
								result = msg1.getInterest().getType().compareTo(msg2.getInterest().getType());
							} else {
								result = msg1.getInterest().getName().compareTo(msg2.getInterest().getName());
							}
						}
					}

				} else {
					// A usable lhs sorts ahead of a null or interest-less rhs; a null or
					// interest-less lhs keeps the initial 1.
					result = -1;
				}
			}

			return result;
		}, interestLayout);
	}

	@Override
	public void onClick(View v) {
		// NO_POSITION comes back for a view not bound to an adapter position, and such clicks are
		// ignored.
		final int pos = recyclerView.getChildAdapterPosition(v);
		Object object;

		if (adapter == null || pos == RecyclerView.NO_POSITION) {
			return;
		}

		object = adapter.getItemOnPosition(pos);
		if(object != null && object instanceof SelectableInterest) {
			SelectableInterest selectableInterest = (SelectableInterest)object;
			// The toggle changes the adapter's own item, so it survives rebinding, and
			// notifyDataSetChanged redraws every cell in either the selected or the default style.
			selectableInterest.setIsSelected(!selectableInterest.isSelected());

			adapter.notifyDataSetChanged();

			List<SelectableInterest> selectableInterests = getSelectedInterests(this.adapter.getItems());
			// getSelectedInterests returns null for an empty adapter and an empty list when
			// nothing is selected; both cases publish state 1.
			if (selectableInterests != null && selectableInterests.size() > 0) {
				interestSelectHandler.onNext(new SelectedInterests(2, getSelectedInterests(adapter.getItems())));
			} else {
				interestSelectHandler.onNext(new SelectedInterests(1));
			}

		}
	}

	public void deselectAll() {
		// Nothing is published when the adapter has no items.
		if(adapter != null && adapter.getItems() != null && adapter.getItems().size() > 0) {

			// Each item is cast to SelectableInterest, so the adapter must hold only that type.
			for(Object object :  adapter.getItems()) {
				((SelectableInterest) object).setIsSelected(false);
			}

			adapter.notifyDataSetChanged();

			interestSelectHandler.onNext(new SelectedInterests(1));
		}
	}

	/**
	 * Returns null for null or empty input; otherwise it returns the selected items in adapter
	 * order, and that list may be empty.
	 */
	private List<SelectableInterest> getSelectedInterests(List<Object> selectableInterest) {
		List<SelectableInterest> selectableInterests = null;
		if(selectableInterest != null && selectableInterest.size() > 0) {
			selectableInterests = new ArrayList<>();
			for(Object object :  selectableInterest) {
				SelectableInterest temp = (SelectableInterest)object;
				if(temp.isSelected()) {
					selectableInterests.add(temp);
				}
			}
		}

		return selectableInterests;
	}
}
