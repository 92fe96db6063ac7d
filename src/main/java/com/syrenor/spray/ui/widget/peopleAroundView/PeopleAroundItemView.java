/*
 * A frame layout that inflates its item layout into itself, keeps the contained text view, and
 * lets callers replace the shown text.
 */
package com.syrenor.spray.ui.widget.peopleAroundView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.widget.CustomTextView;

public class PeopleAroundItemView extends FrameLayout {

	private CustomTextView peopleAroundTextView;
	
	public PeopleAroundItemView(Context context) {
		super(context);
		init(context);
	}

	public PeopleAroundItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PeopleAroundItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View inflatedView = inflater.inflate(R.layout.view_people_around_item_view, this);
		// The lookup result is cast without a check, so the layout must hold a CustomTextView
		// under this id.
		peopleAroundTextView = (CustomTextView) inflatedView.findViewById(R.id.people_around_text_view);
	}
	
	public void setText(String text){
		// A null field is skipped, so setText quietly does nothing rather than throwing.
		if(peopleAroundTextView != null){
			peopleAroundTextView.setText(text);
		}
	}
}
