/*
 * Feeds a RecyclerView from one mixed list of objects, where each Layout decides which objects it
 * renders, supplies the layout resource and builds the view holder. The view type of a position is
 * the index of the first Layout, in constructor order, whose isHandled accepts the item.
 * onCreateViewHolder uses that same index to inflate the row and build its holder, which
 * onBindViewHolder then fills with the item. Items are only appended or cleared, and each change
 * redraws the whole list.
 */
package com.syrenor.spray.ui.modules;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleRecyclingListAdapter extends RecyclerView.Adapter<ListItemViewHolder<Object>> {

    /**
     * Describes one kind of item; when several layouts accept the same object, the order they were
     * passed to the constructor decides which one is used.
     */
    public interface Layout {
        boolean isHandled(Object objectToCheck);

        int getLayoutId();

        ListItemViewHolder<?> getViewHolder(View itemView);
    }

    private List<Object> items = new ArrayList<>();
    private Layout[] layouts;
    private View.OnClickListener clickListener = null;
    private View.OnLongClickListener longClickListener = null;

    /**
     * Layouts are kept in the given order, and their array indices serve as the view types.
     */
    public SimpleRecyclingListAdapter(Layout... layouts) {
        this.layouts = layouts;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public ListItemViewHolder<Object> onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layouts[viewType].getLayoutId(), parent, false);
        // The same listener instance is attached to every inflated row view.
        if (clickListener != null) {
            v.setOnClickListener(clickListener);
        }
        if (longClickListener != null) {
            v.setOnLongClickListener(longClickListener);
        }
        // The cast is unchecked; it relies on this layout's holder accepting any object for which
        // the same layout's isHandled returned true.
        return (ListItemViewHolder<Object>) layouts[viewType].getViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ListItemViewHolder holder, final int position) {
        holder.loadNewModel(items.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Linear scan where the first match wins; if layouts A and B both accept a String, a
        // String item gets type 0. An item that no layout accepts throws instead of falling back
        // to a default.
        Object item = items.get(position);
        for (int i = 0; i < layouts.length; i++) {
            if (layouts[i].isHandled(item)) {
                return i;
            }
        }
        throw new RuntimeException("Item " + item.getClass().getCanonicalName() + " not handled by this RecyclingListAdapter");
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public Object getItemOnPosition(int pos) {
        // Returns null instead of throwing for a position at or past the end; a negative position
        // still reaches get and throws.
        return this.items != null && this.items.size() > pos ? this.items.get(pos) : null;
    }

    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /**
     * Add all objects from the collections
     *
     * @param items items to add; none of them may be null
     */
    public void addAll(Collection<?> items) {
        // The whole collection is checked before anything is added, so a null anywhere leaves the
        // list unchanged.
        for (Object object : items) {
            if (object == null)
                throw new IllegalArgumentException();
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
