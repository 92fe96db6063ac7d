/*
 * Shows a sender avatar and a one-line summary of a Message: text messages show their text, and
 * image and video messages show a localized label. init injects members, inflates the layout and
 * looks up both child views, so setMessage can be called right after construction.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.Message;

import roboguice.RoboGuice;

public class SmallCommentView extends BindToLifecycleFrameView {

    private AvatarView userAvatar;
    private TextView commentTextView;

    public SmallCommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SmallCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SmallCommentView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        RoboGuice.getInjector(context).injectMembers(this);
        LayoutInflater.from(context).inflate(R.layout.small_comment_layout, this);
        userAvatar = (AvatarView) findViewById(R.id.userAvatar);
        commentTextView = (TextView) findViewById(R.id.commentText);
    }

    public void setMessage(Message message) {
        // message must be non-null; its sender is passed to the AvatarView.
        userAvatar.setUser(message.getSender());
        String messageText = null;
        // Media types: 0 text, 1 image, 4 video
        switch (message.getMediaType()) {
            case 0:
                messageText = message.getText();
                break;
            case 1:
                messageText = getContext().getString(R.string.image);
                break;
            case 4:
                messageText = getContext().getString(R.string.video);
                break;
            default:
                break;
        }

        // Any other media type, or a text message with null text, leaves messageText null, and the
        // view shows an empty string.
        commentTextView.setText(messageText == null ? "" : messageText);
    }
}
