package com.syrenor.spray.ui.modules.friends;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.UserParse;
import com.tokenautocomplete.TokenCompleteTextView;

public class ContactsCompletionView extends TokenCompleteTextView<UserParse> {
	private UserParse userParse;

	public ContactsCompletionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Also records the person as the last token that was rendered.
	 */
	@Override
	protected View getViewForObject(UserParse person) {
		userParse = person;
		LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) l.inflate(R.layout.contact_token, (ViewGroup)getParent(), false);
		((TextView)view.findViewById(R.id.name)).setText(person.getDisplayName());
		return view;
	}

	/**
	 * Typed text that matches no suggestion is no person, so it makes no token.
	 */
	@Override
	protected UserParse defaultObject(String completionText) {
		return null;
	}

	@Override
	public void onFocusChanged(boolean hasFocus, int direction, Rect previous) {
		allowCollapse(false);
		super.onFocusChanged(hasFocus, direction, previous);
	}

	// Tokens are never collapsed
	@Override
	public void performCollapse(boolean hasFocus) {
	}
}
