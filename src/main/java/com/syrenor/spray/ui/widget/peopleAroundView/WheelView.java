package com.syrenor.spray.ui.widget.peopleAroundView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker of one label out of a list, drawn as PeopleAroundItemViews in a ScrollView.
 * It is 2 * offset + 1 items high, with the selected item in the middle. A drag snaps to the
 * nearest item. Listeners receive the 1-based position of the selected item.
 */
public class WheelView extends ScrollView {

	public interface OnWheelViewListener {
		void onSelected(int selectedIndex);
	}

	private static final int ITEM_HEIGHT_DP = 40;
	private static final long SNAP_DELAY = 100;

	private LinearLayout itemsHolder;
	private List<String> items = new ArrayList<>();
	private int offset = 1;
	private int itemHeight;
	private int selectedPosition = -1;
	private boolean scrollingEnabled = true;
	private boolean touching;
	private boolean scrollPending;
	private OnWheelViewListener onWheelViewListener;

	private final Runnable snapRunnable = new Runnable() {
		@Override
		public void run() {
			if (!touching && itemHeight > 0) {
				select(Math.round(getScrollY() / (float) itemHeight), true);
			}
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		itemHeight = (int) (ITEM_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
		setVerticalScrollBarEnabled(false);
		itemsHolder = new LinearLayout(context);
		itemsHolder.setOrientation(LinearLayout.VERTICAL);
		addView(itemsHolder);
	}

	/**
	 * Number of items shown above and below the selected one.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
		refreshItems();
	}

	/**
	 * The last item becomes the selected one; listeners are not told.
	 */
	public void setItems(List<String> items) {
		this.items = new ArrayList<>(items);
		refreshItems();
	}

	public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
		this.onWheelViewListener = onWheelViewListener;
	}

	/**
	 * Moves the selection towards the first item.
	 */
	public void scrollUpBy(int count) {
		select(selectedPosition - count, true);
	}

	/**
	 * Moves the selection towards the last item.
	 */
	public void scrollDownBy(int count) {
		select(selectedPosition + count, true);
	}

	public void setScrollingEnabled(boolean scrollingEnabled) {
		this.scrollingEnabled = scrollingEnabled;
	}

	public void destroy() {
		removeCallbacks(snapRunnable);
		onWheelViewListener = null;
		itemsHolder.removeAllViews();
		items.clear();
	}

	private void refreshItems() {
		itemsHolder.removeAllViews();
		for (int i = 0; i < offset; i++) {
			addItem("");
		}
		for (String item : items) {
			addItem(item);
		}
		for (int i = 0; i < offset; i++) {
			addItem("");
		}
		selectedPosition = -1;
		select(items.size() - 1, false);
		requestLayout();
	}

	private void addItem(String text) {
		PeopleAroundItemView itemView = new PeopleAroundItemView(getContext());
		itemView.setText(text);
		itemsHolder.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
	}

	/**
	 * Out-of-range positions are clamped; an empty list selects nothing.
	 */
	private void select(int position, boolean notify) {
		if (items.isEmpty()) {
			return;
		}
		position = Math.max(0, Math.min(position, items.size() - 1));
		// Before the first layout the list has no height to scroll in, so onLayout scrolls.
		if (getHeight() > 0 && !isLayoutRequested()) {
			smoothScrollTo(0, position * itemHeight);
		} else {
			scrollPending = true;
		}
		if (position != selectedPosition) {
			selectedPosition = position;
			if (notify && onWheelViewListener != null) {
				onWheelViewListener.onSelected(position + 1);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (scrollPending) {
			scrollPending = false;
			scrollTo(0, Math.max(selectedPosition, 0) * itemHeight);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		removeCallbacks(snapRunnable);
		postDelayed(snapRunnable, SNAP_DELAY);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!scrollingEnabled) {
			return false;
		}
		int action = ev.getActionMasked();
		touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		if (!touching) {
			// A release without a fling changes no scroll position, so the snap is scheduled here.
			removeCallbacks(snapRunnable);
			postDelayed(snapRunnable, SNAP_DELAY);
		}
		return super.onTouchEvent(ev);
	}
}
