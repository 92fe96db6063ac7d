/*
 * Inflates the chip layout into this frame, finds its image and text views, and registers itself
 * as its own click listener. A click is passed to the handler set through setChipViewHandler,
 * together with the chip itself, so the handler can read getChipValue or remove the view from its
 * parent.
 */
package com.syrenor.spray.ui.widget.chips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;

public class ChipView extends FrameLayout implements View.OnClickListener {

	private ImageView chipImage;
	private TextView chipText;
	private UserParse chipValue;
	private ChipViewHandler chipViewHandler;

	public ChipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ChipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChipView(Context context) {
		super(context);
		init();
	}

	public void setValues(final UserParse item) {
	}

	private void setImage(UserParse item) {
	}

	protected void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_chip, this);
		chipImage = (ImageView) findViewById(R.id.chip_image_view);
		chipText = (TextView) findViewById(R.id.chip_text_view);
		// Each of the three constructors calls init, so every chip reports clicks however it was
		// created.
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// With no handler set, a click does nothing.
		if (chipViewHandler != null) {
			chipViewHandler.onChipClicked(this);
		}
	}

	public void setChipViewHandler(ChipViewHandler chipViewHandler) {
		this.chipViewHandler = chipViewHandler;
	}

	public UserParse getChipValue() {
		return chipValue;
	}

	/**
	 * Implemented by the owner of the chips; ChipsContainer uses it to remove the clicked chip.
	 */
	public interface ChipViewHandler {
		void onChipClicked(ChipView chipView);
	}
}
