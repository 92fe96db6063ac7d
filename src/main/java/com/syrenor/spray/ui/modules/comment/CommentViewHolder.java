/*
 * Binds one Message into a reused list row. The constructor looks up the avatar, the attachment
 * image and two text views once, and loadNewModel fills them on every bind. It sets the date and
 * text, then hands the sender to setDataRelatedToUser and the message to checkAttachmentImage.
 * Taps on the avatar or the attachment are not handled here; they post events on the shared bus
 * from EventBusProvider for other code to act on.
 */
package com.syrenor.spray.ui.modules.comment;

import android.view.View;
import android.widget.ImageView;

import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.DateUtils;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.UserUtils;
import com.squareup.picasso.Picasso;

public class CommentViewHolder extends ListItemViewHolder<Message> {

    private AvatarView avatarView;
    private ImageView messageImage;
    private CustomTextView centralTextView;
    private CustomTextView dateTextView;

    private final int usernameColor;
    private final int messageColor;

    public CommentViewHolder(View itemView) {
        super(itemView);
        avatarView = (AvatarView) itemView.findViewById(R.id.avatar);
        messageImage = (ImageView) itemView.findViewById(R.id.message_image);
        centralTextView = (CustomTextView) itemView.findViewById(R.id.central_text);
        dateTextView = (CustomTextView) itemView.findViewById(R.id.date_text);
        avatarView.showStroke();

        usernameColor = itemView.getContext().getResources().getColor(R.color.orange);
        messageColor = itemView.getContext().getResources().getColor(android.R.color.black);
    }

    @Override
    public void loadNewModel(Message model) {
        avatarView.setImage(0);
        // When the send date is null, the date text is cleared.
        if (model.getSendDate() != null) {
            dateTextView.setText(DateUtils.getHourFromDate(model.getSendDate(), dateTextView.getContext()));
        } else {
            dateTextView.setText("");
        }
        // A null or empty text becomes "", so a recycled row never keeps the previous message's
        // text.
        centralTextView.setText(model.getText() != null && !model.getText().isEmpty() ? model.getText() : "");

        // Media types 4 and 5 override the text just set, replacing it with the instagram_message
        // or snapchat_message string resource whatever text the message carried.
        if (model.getMediaType() == 4) {
            centralTextView.setText(centralTextView.getResources().getString(R.string.instagram_message));
        }
        if(model.getMediaType() == 5) {
            centralTextView.setText(centralTextView.getResources().getString(R.string.snapchat_message));
        }

        // getSender() must not return null, since setDataRelatedToUser reads its display name
        // straight away.
        setDataRelatedToUser(model.getSender());
        checkAttachmentImage(model);
    }

    private void checkAttachmentImage(final Message message) {
        // Cancelling any pending Picasso load for this ImageView first stops an image requested
        // for the row's previous message from arriving after the rebind; the view then stays
        // hidden unless a thumbnail URL is found.
        Picasso.with(messageImage.getContext()).cancelRequest(messageImage);
        messageImage.setVisibility(View.GONE);

        if(message.getAttachmentThumbnail() != null) {
            final String url = message.getAttachmentThumbnail().getUrl();
            final String pathToThumbnail = message.getAttachmentThumbnail().getUrl();

            if(url != null) {
                // The listener is created on each bind so it captures this message's URL; a tap
                // posts an event built with code 14 carrying the image paths.
                messageImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseEvent e = new BaseEvent.BaseEventBuilder(14)
                                .setImagePaths(pathToThumbnail, url)
                                .build();
                        EventBusProvider.getInstance().post(e);
                    }
                });
                messageImage.setVisibility(View.VISIBLE);
                Picasso.with(messageImage.getContext()).load(url).into(messageImage);
            }
        }
    }

    private void setDataRelatedToUser(final User user) {
        // Display name and thumbnail both come from the same User, and the click listener is
        // replaced on each bind so an avatar tap posts an event built with code 13 for the user
        // now shown, not one from an earlier bind.
        avatarView.setText(user.getDisplayName());

        avatarView.setImage(UserUtils.getUserThumbnailImageUrl(user));

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseEvent e = new BaseEvent.BaseEventBuilder(13)
                        .selectedUser(user)
                        .build();
                EventBusProvider.getInstance().post(e);
            }
        });
    }
}
