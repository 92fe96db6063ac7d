/*
 * Lets the user choose one of a contact's phone numbers from a list shown without a title bar.
 * setContactUser must be called before the view is created, because onViewCreated loads the list
 * once from that contact. Tapping a number passes the contact and the number to the listener and
 * closes the dialog, while Cancel only closes it.
 */
package com.syrenor.spray.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.syrenor.spray.R;
import com.syrenor.spray.realm.models.ContactUser;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.DividerItemDecoration;
import com.google.inject.Inject;

import java.util.Comparator;

import roboguice.fragment.RoboDialogFragment;

public class MultiplePhoneNumbersDialog extends RoboDialogFragment implements View.OnClickListener {

	@Inject
	private PhoneNumberLayout phoneNumberLayout;
	private RecyclingListAdapter adapter;
	/**
	 * Holds the source of the numbers. It is read only when the view is created, so a later call
	 * to setContactUser does not refresh the list.
	 */
	private ContactUser contactUser;
	private RecyclerView recyclerView;
	private OnPhoneNumberSelectedListener onPhoneNumberSelectedListener;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_contact_multiply_phone_numbers, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.btn_cancel).setOnClickListener(this);

		recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView_phone_numbers);
		// 1 = vertical orientation
		recyclerView.addItemDecoration(
				new DividerItemDecoration(getActivity(), 1));

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(mLayoutManager);

		loadListData();
	}

	private void loadListData() {
		// Without a contact or its numbers, no adapter is created and the list stays empty.
		if (contactUser == null || contactUser.getPhoneNumbers() == null) {
			return;
		}

		if (recyclerView != null) {
			// Numbers are sorted in plain string order, so "020" comes before "07" and "+1" before
			// "0".
			adapter = new RecyclingListAdapter(new Comparator<Object>() {
				@Override
				public int compare(Object lhs, Object rhs) {
					String phoneNumber1 = (String)lhs;
					String phoneNumber2 = (String)rhs;
					return phoneNumber1.compareTo(phoneNumber2);
				}
			}, phoneNumberLayout);
			adapter.setClickListener(this);
			adapter.addAll(contactUser.getPhoneNumbers());
			recyclerView.setAdapter(adapter);
		}
	}

	public void setContactUser(ContactUser contactUser) {
		this.contactUser = contactUser;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel:
				getDialog().dismiss();
				break;
			default:
				// The clicked row's position comes from the layout manager. NO_POSITION, a missing
				// adapter, a null item or no listener all leave the dialog open.
				int itemPosition = recyclerView.getLayoutManager().getPosition(v);
				if (adapter != null && itemPosition != RecyclerView.NO_POSITION) {
					String item = (String) adapter.getItemOnPosition(itemPosition);
					if (item != null && onPhoneNumberSelectedListener != null) {
						onPhoneNumberSelectedListener.onPhoneNumberSelected(contactUser, item);
						getDialog().dismiss();
					}
				}
				break;
		}
	}

	public void setOnPhoneNumberSelectedListener(OnPhoneNumberSelectedListener onPhoneNumberSelectedListener) {
		this.onPhoneNumberSelectedListener = onPhoneNumberSelectedListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Removes the title bar. It is requested right after the dialog is built, before its
		// content is set.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public interface OnPhoneNumberSelectedListener
	{
		/**
		 * Receives the same contact given to setContactUser, together with the chosen number.
		 */
		void onPhoneNumberSelected(ContactUser contactUser, String phoneNumber);
	}
}
