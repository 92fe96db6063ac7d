package com.syrenor.spray.ui.widget;

import android.view.View;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.api.parse.DictStarter;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;

/**
 * DictStarter list item, showing the string in the middle
 */
public class SingleStringListItem extends ListItemViewHolder<DictStarter> {

    private TextView mTextCentral;

    public SingleStringListItem(View itemView) {
        super(itemView);
        // text_center may be missing from the item layout; loadNewModel checks for that.
        mTextCentral = (TextView) itemView.findViewById(R.id.text_center);
    }


    /**
     * This method gets executed by the adapter in its bindViewHolder() method
     */
    @Override
    public void loadNewModel(DictStarter model) {
        // A null model leaves the text a recycled view last showed.
        if (model != null && mTextCentral != null) {
            mTextCentral.setText(model.getText());
        }
    }
}
