/*
 * Inflates a layout that holds a LinearLayout of chips and acts as the ChipViewHandler for them.
 * When a chip reports a click, the chip is removed from that LinearLayout and its value is passed
 * to the ChipContainerHandler, if one is set. The handler is optional and can be replaced at any
 * time through setChipContainerHandler.
 */
package com.syrenor.spray.ui.widget.chips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;

public class ChipsContainer extends FrameLayout implements View.OnClickListener, ChipView.ChipViewHandler {

	private LinearLayout mContainer;
	private ChipContainerHandler mChipContainerHandler;

	public ChipsContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ChipsContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChipsContainer(Context context) {
		super(context);
		init();
	}

	protected void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_chip_container, this);
		mContainer = (LinearLayout) findViewById(R.id.chip_container);
		mContainer.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onChipClicked(ChipView chipView) {
		if (mContainer != null) {
			// The chip is removed before the handler is called, so the handler runs after the chip
			// is already gone from the row.
			mContainer.removeView(chipView);
		}

		// The value passed on is whatever getChipValue returns, and it may be null.
		if (mChipContainerHandler != null && chipView != null) {
			mChipContainerHandler.onChipRemoved(chipView.getChipValue());
		}
	}

	public void setChipContainerHandler(ChipContainerHandler chipContainerHandler) {
		mChipContainerHandler = chipContainerHandler;
	}

	public interface ChipContainerHandler {

		/**
		 * Receives the value of each chip that is removed by a click.
		 */
		void onChipRemoved(UserParse userParse);
	}
}
