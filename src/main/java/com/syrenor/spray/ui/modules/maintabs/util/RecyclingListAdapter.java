/*
 * Keeps a mixed list of items sorted by a given comparator and shows it in a RecyclerView,
 * choosing each row's layout from an ordered array of Layout handlers. getItemViewType returns the
 * index of the first Layout whose isHandled accepts the item, and onCreateViewHolder uses that
 * index to inflate the view and build its holder. add, replace, remove and setAllElements keep the
 * order by binary search and send per-row notifications, while addAll and clear redraw everything.
 * For add to spot duplicates, equals and the comparator must agree.
 */
package com.syrenor.spray.ui.modules.maintabs.util;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrenor.spray.realm.models.Model;
import com.syrenor.spray.ui.modules.chat.ChatItem;
import com.syrenor.spray.ui.modules.maintabs.rooms.RoomAdapterItem;
import com.syrenor.spray.util.StrongMessageComparator;
import com.syrenor.spray.util.StrongRoomComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RecyclingListAdapter extends RecyclerView.Adapter<ListItemViewHolder<Object>> {

    /**
     * Describes one row type: the layout to inflate, how to wrap it in a holder, and which items
     * it accepts.
     */
    public interface Layout<T> {
        public int getLayoutId();
        public ListItemViewHolder<T> getViewHolder(View v);
        public boolean isHandled(Object item);
    }

    /**
     * Sorted by comparator through the adapter's own insert paths; edits made through getItems()
     * skip sorting.
     */
    private List<Object> items = new ArrayList<>();
    private Layout[] layouts;
    private Comparator<Object> comparator;
    private View.OnClickListener clickListener = null;
    private View.OnLongClickListener longClickListener = null;

    /**
     * Layouts are checked in argument order, so a broad handler listed first hides any later
     * handler that accepts the same items.
     */
    public RecyclingListAdapter(Comparator<Object> comparator, Layout... layouts) {
        this.layouts = layouts;
        this.comparator = comparator;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public ListItemViewHolder<Object> onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout index from getItemViewType. Listeners are attached only when a
        // view is created, so views that already exist keep whatever listener they had.
        View v = LayoutInflater.from(parent.getContext()).inflate(layouts[viewType].getLayoutId(), parent, false);
        if (clickListener != null) {
            v.setOnClickListener(clickListener);
        }
        if (longClickListener != null) {
            v.setOnLongClickListener(longClickListener);
        }
        return layouts[viewType].getViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, int position) {
        holder.loadNewModel(items.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        for (int i = 0; i < layouts.length; i++) {
            if (layouts[i].isHandled(item)) {
                return i;
            }
        }
        // Every item must be accepted by some layout; otherwise this throws as soon as the
        // RecyclerView asks for the row's type.
        throw new RuntimeException("Item " + item.getClass().getCanonicalName() + " not handled by this RecyclingListAdapter");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Object getItemOnPosition(int pos) {
        // Returns null instead of throwing when pos is at or past the end.
        return items != null && items.size() > pos ? items.get(pos) : null;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list; changes made through it send no adapter notifications.
     */
    public List<Object> getItems() {
        return items;
    }

    public Object get(int i) {
        return items.get(i);
    }

    /**
     * Inserts a new item at its sorted position or updates an equal item already present, and
     * returns the resulting index. It returns -1 when the comparator matches an item that equals
     * does not, and then inserts nothing.
     */
    public int add(Object item) {
        int index;
        if (!getItems().contains(item)) {
            index = find(item);
            if (index >= 0) {
                Log.e("SPRAY", "Item not found by contains() but found by find(): " + item.getClass().getSimpleName());
                index = -1;
            } else {
                // On a miss, binarySearch returns -(insertionPoint) - 1, so a result of -3 becomes
                // position 2.
                index = -(index + 1);
                add(item, index);
            }
        } else {
            // equals found the item, so replace it, which may move it, and then report where it
            // ended up.
            replace(item, getItems().indexOf(item));
            index = getItems().indexOf(item);
        }

        return index;
    }

    private int find(Object object) {
        return Collections.binarySearch(getItems(), object, comparator);
    }

    private void add(Object item, int index) {
        if (item == null) {
            throw new IllegalArgumentException();
        }
        if (index < 0) {
            throw new RuntimeException();
        }
        items.add(index, item);
        notifyItemInserted(index);
    }

    public void addAll(Collection<?> collection) {
        for (Object object : collection) {
            if (object == null) {
                throw new IllegalArgumentException();
            }
        }
        // Appends without checking for duplicates, then sorts the whole list and redraws all rows.
        // Nulls are checked first, so a bad element leaves the list untouched.
        items.addAll(collection);
        Collections.sort(getItems(), comparator);
        notifyDataSetChanged();
    }

    // Adds or updates every element of the collection and removes items that are not in it
    public void setAllElements(Collection<?> collection) {
        for (Object object : collection) {
            if (object == null) {
                throw new IllegalArgumentException();
            }
            add(object);
        }
        // This second pass drops items that are not in the collection. The index is read before
        // removal, so the notification names the row's position at that moment.
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (!collection.contains(object)) {
                int index = items.indexOf(object);
                iterator.remove();
                notifyItemRemoved(index);
            }
        }
    }

    public void addAllWithReplace(Collection<?> collection) {
        for (Object object : collection) {
            if (object == null) {
                throw new IllegalArgumentException();
            }
            add(object);
        }
    }

    /**
     * Removes the item at index and reinserts newItem at its sorted place, or at the old index if
     * the comparator finds an equal element. Returns the old index, not where newItem landed; an
     * index of -1 does nothing.
     */
    public int replace(Object newItem, int index) {
        if (index != -1) {
            Object item = items.remove(index);
            int newIndex = find(newItem);
            if (newIndex < 0) {
                newIndex = -(newIndex + 1);
            } else {
                newIndex = index;
            }
            items.add(newIndex, newItem);
            // A row that stays in place is redrawn only when its content differs. Chat items
            // compare their current message, room items compare the whole item, and any other type
            // is always redrawn.
            if (newIndex == index) {
                if (newItem instanceof ChatItem) {
                    ChatItem pmItemNew = (ChatItem) newItem;
                    ChatItem pmItemOld = (ChatItem) item;
                    if (!StrongMessageComparator.strongEqual(pmItemNew.getCurrentMessage(), pmItemOld.getCurrentMessage())) {
                        notifyItemChanged(index);
                    }
                } else if (newItem instanceof RoomAdapterItem) {
                  if (!StrongRoomComparator.strongEqual(((RoomAdapterItem)newItem), (RoomAdapterItem) item)){
                    notifyItemChanged(index);
                  }
                } else {
                    notifyItemChanged(index);
                }
            } else {
                // Moved rows are also marked changed, so their content is bound again.
                notifyItemMoved(index, newIndex);
                notifyItemChanged(newIndex);
            }
        }
        return index;
    }

    public int remove(Object item) {
        // Matches by equals, not by the comparator.
        int index = items.indexOf(item);
        if (index != -1) {
            items.remove(index);
            notifyItemRemoved(index);
        } else {
            Log.e("SPRAY", "item not found");
        }
        return index;
    }

    @Override
    public long getItemId(int position) {
        Object item = get(position);
        long id;
        if (item instanceof Model) {
            // Models use the hash of their id, so the row id follows the record rather than the
            // object instance.
            id = ((Model) item).getId().hashCode();

        } else {
            id = item.hashCode();
        }
        return id;
    }
}
