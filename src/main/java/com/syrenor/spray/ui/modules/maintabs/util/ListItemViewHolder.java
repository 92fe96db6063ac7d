/*
 * Base view holder for RecyclingListAdapter rows; each subclass binds one model of type T to its
 * views in loadNewModel.
 */
package com.syrenor.spray.ui.modules.maintabs.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ListItemViewHolder<T> extends RecyclerView.ViewHolder {

    public ListItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void loadNewModel(T model);
}
