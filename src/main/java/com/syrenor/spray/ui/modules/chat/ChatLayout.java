/*
 * Tells the recycling list adapter how to show ChatItem models: it inflates lay_chat_list, wraps
 * each view in a ChatItemViewHolder, and claims only models that are ChatItem instances.
 */
package com.syrenor.spray.ui.modules.chat;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

/**
 * Class ChatLayout binds ChatItem models to ChatItemViewHolder
 *
 */

public class ChatLayout implements RecyclingListAdapter.Layout {
    @Override
    public int getLayoutId() {
        return R.layout.lay_chat_list;
    }

    @Override
    public ListItemViewHolder<ChatItem> getViewHolder(View view) {
        return new ChatItemViewHolder(view);
    }

    @Override
    public boolean isHandled(Object model) {
        return model instanceof ChatItem;
    }
}
