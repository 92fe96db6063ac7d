package com.syrenor.spray.ui.widget.group;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

import java.util.List;

import roboguice.RoboGuice;

/**
 * Titled list section. Subclasses supply the layout manager and adapter, and init wires them into
 * the RecyclerView.
 */
public abstract class GroupView extends FrameLayout {

	protected RecyclingListAdapter adapter;
	protected RecyclerView recyclerView;
	private TextView groupTextView;

	protected int color = Color.BLACK;
	/**
	 * -1 means no background resource was given in XML.
	 */
	protected int background = -1;

	public GroupView(Context context) {
		super(context);
		init();
	}

	public GroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This runs before init, so groupTextView is still null and the XML color and background
		// are only stored in fields. Subclass getAdapter reads them, and setCategoryName applies
		// the color.
		setCustomAttributes(attrs);
		init();
	}

	public GroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomAttributes(attrs);
		init();
	}

	protected void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_group, this);
		// Injection must come before prepareList, because subclass getAdapter uses injected
		// fields.
		RoboGuice.getInjector(getContext()).injectMembers(this);
		groupTextView = ((TextView) findViewById(R.id.group_text_view));
		recyclerView = ((RecyclerView) findViewById(R.id.group_recycler_view));

		prepareList();
	}

	private void setCustomAttributes(AttributeSet attrs) {
		try {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.custom_color);
			if (a.hasValue(0)) {
				color = a.getInteger(0, Color.BLACK);

				if (groupTextView != null) {
					groupTextView.setTextColor(color);
				}
			}

			if (a.hasValue(1)) {
				background = a.getResourceId(1, -1);
				if (groupTextView != null) {
					groupTextView.setBackgroundResource(background);
				}
			}

			// The attributes are recycled only if reading them did not throw.
			a.recycle();
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Set category name text by string resource id
	 *
	 * @param resId resource id
	 */
	public void setCategoryName(int resId) {
		groupTextView.setText(resId);
		groupTextView.setTextColor(color);
	}

	/**
	 * Set category name text by string
	 *
	 * @param text category name
	 */
	public void setCategoryName(String text) {
		groupTextView.setText(text);
		groupTextView.setTextColor(color);
	}

	/**
	 * Clear adapter elements and replace them to new
	 *
	 * @param list new elements
	 */
	public void setNewData(List<?> list) {
		// A null list leaves the current items as they are.
		if (list != null) {
			adapter.clear();
			adapter.addAllWithReplace(list);
		}
	}

	/**
	 * Feed recycler view with new data, hiding the view when it stays empty
	 *
	 * @param chips - elements to show
	 */
	public void feedListWithData(List<?> chips) {
		if (chips != null) {
			adapter.setAllElements(chips);

			// This only hides the view. Nothing here makes it visible again when later data
			// arrives.
			if (adapter.getItemCount() == 0) {
				setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Prepare list. Set LayoutManager and Adapter
	 */
	protected void prepareList() {
		final RecyclerView.LayoutManager mLayoutManager = getLayoutManager();
		recyclerView.setLayoutManager(mLayoutManager);
		adapter = getAdapter();
		recyclerView.addOnScrollListener(new EndlessScrollListener());
		// Keeps up to 20 off-screen rows bound instead of rebinding them.
		recyclerView.setItemViewCacheSize(20);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Hide category name text
	 */
	public void hideCategoryName() {
		groupTextView.setVisibility(View.GONE);
	}

	/**
	 * Get layout manager
	 *
	 * @return layout manager
	 */
	@NonNull
	protected abstract RecyclerView.LayoutManager getLayoutManager();

	/**
	 * Get adapter
	 *
	 * @return adapter instance
	 */
	@NonNull
	protected abstract RecyclingListAdapter getAdapter();

	/**
	 * Scroll listener
	 */
	private class EndlessScrollListener extends RecyclerView.OnScrollListener {

		@Override
		public void onScrolled(RecyclerView view, int dx, int dy) {
		}
	}

}
