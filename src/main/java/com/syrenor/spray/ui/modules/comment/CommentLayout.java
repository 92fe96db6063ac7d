/*
 * Lets a RecyclingListAdapter show Message items: it claims any Message, inflates the comment row
 * layout, and binds it through a CommentViewHolder.
 */
package com.syrenor.spray.ui.modules.comment;

import android.view.View;

import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;

public class CommentLayout implements RecyclingListAdapter.Layout<Message> {

  @Override public int getLayoutId() {
    return R.layout.layout_comment;
  }

  @Override public ListItemViewHolder<Message> getViewHolder(View view) {
    return new CommentViewHolder(view);
  }

  /**
   * Matches by type alone, so every Message item in the adapter gets this layout.
   */
  @Override public boolean isHandled(Object item) {
    return item instanceof Message;
  }
}
