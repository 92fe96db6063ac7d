/*
 * Lets the user pick a dialling code from a searchable list built from the area_codes string
 * array. onViewCreated sets up the list, loads every code into allCodes, and then attaches the
 * search watcher. Each change to the search text filters allCodes and rebuilds the adapter.
 * Tapping a row passes its CodeArea to the handler and closes the dialog, while Cancel only
 * dismisses it.
 */
package com.syrenor.spray.ui.dialogs;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.syrenor.spray.R;
import com.syrenor.spray.api.CodeArea;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.DividerItemDecoration;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import roboguice.fragment.RoboDialogFragment;

public class DialogChooseAreaCode extends RoboDialogFragment implements TextWatcher, View.OnClickListener {

	@Inject
	private AreaCodeLayout areaCodeLayout;

	private DialogChooseAreaCodeHandler dialogChooseAreaCodeHandler;

	private RecyclingListAdapter adapter = null;
	/**
	 * Holds the full unfiltered list. The search always filters from this list, never from the
	 * rows currently shown.
	 */
	private List<CodeArea> allCodes = null;
	private EditText editTextSearch;

	private RecyclerView recyclerView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(getString(R.string.select_cod));
		View view = inflater.inflate(R.layout.dialog_choose_code, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		if (btnCancel != null) {
			btnCancel.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		// 1 = vertical orientation
		recyclerView.addItemDecoration(
				new DividerItemDecoration(getActivity(), 1));

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(mLayoutManager);

		// Runs before the text watcher is attached, so allCodes already holds every code when the
		// first search runs.
		loadAllCodesAndSelectCurrent();

		editTextSearch = (EditText) view.findViewById(R.id.editText_search);
		editTextSearch.addTextChangedListener(this);
	}

	private void loadAllCodesAndSelectCurrent() {
		if (allCodes == null)
			allCodes = new ArrayList<>();
		else
			allCodes.clear();

		String[] countryCodes = getResources().getStringArray(R.array.area_codes);
		for (int i = 0; i < countryCodes.length; i++)
		{
			// Entries are read as "dialling code,country code". For "1,US" this adds a CodeArea
			// with code "+1", country "US", and the display name of a locale that has only that
			// country set.
			String[] countryCode = countryCodes[i].split(",");
			Locale locale = new Locale("", countryCode[1]);
			allCodes.add(new CodeArea("+" + countryCode[0], countryCode[1], locale.getDisplayName()));
		}

		loadListData(allCodes);
	}

	private void loadListData(List<CodeArea> models) {
		if (models != null) {
			if (recyclerView != null) {
				// Each call creates a fresh adapter sorted by country name, replacing whatever
				// list was shown. A null list or a missing RecyclerView leaves the current adapter
				// in place.
				adapter = new RecyclingListAdapter(new Comparator<Object>() {
					@Override
					public int compare(Object lhs, Object rhs) {
						CodeArea codeArea1 = (CodeArea)lhs;
						CodeArea codeArea2 = (CodeArea)rhs;
						return codeArea1.getCountryName().compareTo(codeArea2.getCountryName());
					}
				}, areaCodeLayout);
				adapter.setClickListener(this);
				adapter.addAll(models);
				recyclerView.setAdapter(adapter);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel:
				getDialog().dismiss();
				break;
			default:
				// Any other click comes from a list row, and its position picks the CodeArea. The
				// dialog closes only when a handler is set, so without one a tap does nothing.
				int itemPosition = recyclerView.getChildPosition(v);
				CodeArea item = (CodeArea) adapter.getItemOnPosition(itemPosition);
				if (item != null && dialogChooseAreaCodeHandler != null) {
					dialogChooseAreaCodeHandler.onCodeSelected(item);
					getDialog().dismiss();
				}
				break;
		}
	}

	public void setDialogChooseAreaCodeHandler(DialogChooseAreaCodeHandler mDialogChooseAreaCodeHandler) {
		this.dialogChooseAreaCodeHandler = mDialogChooseAreaCodeHandler;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

		if (s != null) {
			String str = s.toString().trim();
			// Whitespace-only text counts as empty and restores the full list.
			if (str.length() > 0) {
				reloadListForElementsContainsString(str);
			} else {
				loadListData(allCodes);
			}
		}
	}

	private void reloadListForElementsContainsString(String lookingString) {
		List<CodeArea> currentSelected = new ArrayList<>();

		if (allCodes != null) {
           for (CodeArea model : allCodes) {
				// Matching is a case-insensitive substring test on either the code or the country
				// name. So "4" matches every code containing a 4, and "ger" matches any name
				// containing "Ger".
				if (model.getCode().toLowerCase().contains(lookingString.toLowerCase()) || model.getCountryName().toLowerCase().contains(lookingString.toLowerCase())) {
					currentSelected.add(model);
				}
			}
		}


		loadListData(currentSelected);
	}

	public interface DialogChooseAreaCodeHandler {
		void onCodeSelected(CodeArea code);
	}
}
