/*
 * Fills an area-code list row with one CodeArea, showing its code and its country name in the
 * row's two text views. Both views are looked up once, when the holder is built.
 */
package com.syrenor.spray.ui.dialogs;

import android.view.View;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.api.CodeArea;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;

public class CodeAreaItemViewHolder extends ListItemViewHolder<CodeArea> {

    private TextView mTextArea;
    private TextView mTextName;

    public CodeAreaItemViewHolder(View itemView) {
        super(itemView);
        this.mTextArea = (TextView) itemView.findViewById(R.id.textview_code_area);
        this.mTextName = (TextView) itemView.findViewById(R.id.textview_code_name);
    }

    @Override
    public void loadNewModel(CodeArea codeArea) {

        // A null model, or a missing text view, leaves that row's existing text untouched.
        if (codeArea != null) {
            if (mTextArea != null)
                mTextArea.setText(codeArea.getCode());
            if (mTextName != null)
                mTextName.setText(codeArea.getCountryName());
        }
    }
}
