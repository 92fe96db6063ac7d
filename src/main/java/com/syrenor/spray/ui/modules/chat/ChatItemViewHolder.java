/*
 * Renders one chat row from a ChatItem: a text or image bubble, an info line for new-contact
 * messages, an avatar, the sender name, the time and day headers. loadNewModel is the entry point.
 * It first resets the headers, avatars and containers, then derives the bubble type from the
 * previous and next messages and stores it on the model. That type picks the bubble drawable, the
 * bottom padding and the image mask. Image attachments load through Picasso into the target field,
 * whose callbacks size the image from the screen width, and taps on avatars or images post events
 * 13 and 14 to the shared event bus.
 */
package com.syrenor.spray.ui.modules.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.ui.widget.ShapeMaskedImageView;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.DateUtils;
import com.syrenor.spray.util.DeviceUtils;
import com.syrenor.spray.util.EventBusProvider;
import com.syrenor.spray.util.MessageUtils;
import com.syrenor.spray.util.UserUtils;
import com.syrenor.spray.util.Utils;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChatItemViewHolder extends ListItemViewHolder<ChatItem> {

    private TextView textViewMessage;
    private TextView textViewDate;
    private View itemView;
    private ShapeMaskedImageView shapeImageView;
    private LinearLayout mainContainer;
    private LinearLayout mainChatContainer;
    private final AvatarView avatarContact;
    private final AvatarView avatarMe;
    private final LinearLayout dateHolder;
    private final TextView usernameTextView;
    private final TextView topDateHeaderTextView;
    private final TextView bottomDateHeaderTextView;
    private final TextView infoMessageTextView;

    /**
     * URL last requested for the image, which is the thumbnail when the message has one; null when
     * no image is shown, which forces the next attachment to load.
     */
    private String currentUrl = null;
    /**
     * Full-size attachment URL sent with the tap event; a tap does nothing while it is null.
     */
    private String currentUrlToFullImage = null;
    /**
     * Context of the row view, read through get() wherever strings, colours or dimensions are
     * needed.
     */
    private WeakReference<Context> contextRef;

    /**
     * Looks up every child view once by id in the inflated row layout.
     */
    public ChatItemViewHolder(View v) {
        super(v);
        itemView = v;
        contextRef = new WeakReference<Context>(v.getContext());
        textViewMessage = (TextView)v.findViewById(R.id.lay_chat_list_text_message);
        mainContainer = (LinearLayout) v.findViewById(R.id.lay_chat_list_linear_layout_container_main);
        mainChatContainer = (LinearLayout) v.findViewById(R.id.lay_chat_list_linear_layout_container_chat);
        shapeImageView = (ShapeMaskedImageView) v.findViewById(R.id.lay_chat_list_image_shape);
        avatarContact = (AvatarView)v.findViewById(R.id.lay_chat_list_imageview_avatar_contact);
        avatarMe = (AvatarView)v.findViewById(R.id.lay_chat_list_imageview_avatar_me);
        dateHolder = (LinearLayout) v.findViewById(R.id.lay_chat_list_linear_layout_date_holder);
        usernameTextView = (TextView)v.findViewById(R.id.lay_chat_list_text_view_username);
        textViewDate = (TextView)v.findViewById(R.id.lay_chat_list_text_date);
        topDateHeaderTextView = (TextView)v.findViewById(R.id.lay_chat_list_top_date_header);
        bottomDateHeaderTextView = (TextView)v.findViewById(R.id.lay_chat_list_bottom_date_header);
        infoMessageTextView = (TextView)v.findViewById(R.id.lay_chat_list_textview_info_message);
    }

    @Override
    public void loadNewModel(ChatItem newModel) {
        // Rows without a current message or sender keep whatever was bound last.
        if (newModel != null && newModel.getCurrentMessage() != null && newModel.getCurrentMessageSender() != null) {

            boolean isCurrentMessage;
            final Message message = newModel.getCurrentMessage();

            // A message counts as the user's own when the sender's server id matches the logged-in
            // Parse user's object id; any other sender is drawn as a contact.
            if (message.getSender() != null && !message.getSender().getServerId().equals(ParseUser.getCurrentUser().getObjectId())) {
                isCurrentMessage = false;
            } else {
                isCurrentMessage = true;
            }

            // Bubble type
            int messageType = getBubbleType(newModel);
            // Stored on the model so that setAttachment can pick the image mask from it.
            newModel.setBubbleType(messageType);

            // Hide views
            avatarMe.setVisibility(View.INVISIBLE);
            // Optional views start hidden because the holder is reused across models. Both avatars
            // become INVISIBLE, which keeps their space, so only one side is revealed later.
            avatarContact.setVisibility(View.INVISIBLE);
            topDateHeaderTextView.setVisibility(View.GONE);
            bottomDateHeaderTextView.setVisibility(View.GONE);
            dateHolder.setVisibility(View.GONE);
            mainChatContainer.setVisibility(View.GONE);
            infoMessageTextView.setVisibility(View.GONE);

            // Info message?
            if (message.getMediaType() == 4 ||
                message.getMediaType() == 5) {
                // Media types 4 and 5 are info rows. A model of type 1 collapses the row to 0x0 so
                // it takes no space; otherwise the row shows the sender's display name followed by
                // the matching string, plus the date headers.
                if (newModel.getType() == 1) {
                    itemView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                } else {
                    String infoMessageSentence = message.getMediaType() == 4 ?
                            contextRef.get().getResources().getString(R.string.IC_NEW_CONTACT) :
                            contextRef.get().getResources().getString(R.string.IC_NEW_CONTACT_BY_TAG);
                    infoMessageTextView.setText(message.getSender().getDisplayName() + " " + infoMessageSentence);
                    infoMessageTextView.setVisibility(View.VISIBLE);
                    avatarMe.setVisibility(View.GONE);
                    avatarContact.setVisibility(View.GONE);
                    textViewMessage.setVisibility(View.GONE);
                    shapeImageView.setVisibility(View.GONE);
                    itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    setHeaderDateView(newModel);

                    // Flags the message so that getBubbleType, on rows holding it as a neighbour,
                    // will not join a group across it.
                    message.setIsInfoMessage(true);
                }
                // Info rows skip all the bubble, text and attachment work below.
                return;
            } else {
                // Restores the normal size in case this holder was last collapsed to 0x0 by a type
                // 1 info row.
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // Text view content
            textViewMessage.setText(MessageUtils.getTextMessage(message, contextRef.get()));
            // Text that is empty or only whitespace hides the view, leaving room for an image.
            textViewMessage.setVisibility(textViewMessage.getText().toString().trim().length() > 0 ? View.VISIBLE : View.GONE);

            // Username
            if (message.getSender() != null && message.getSender().getDisplayName() != null) {
                usernameTextView.setText(message.getSender().getDisplayName());
            } else {
                usernameTextView.setText("");
            }

            // Text view date
            if (message.getCreatedAt() != null) {
                // The shown time comes from getCreatedAt, while grouping and day headers use
                // getSendDate.
                textViewDate.setText(" - " + DateUtils.getOnlyHourFromDate(message.getCreatedAt(), contextRef.get()));
            } else {
                textViewDate.setText("");
            }

            // Own messages are aligned right, contact messages left
            if (isCurrentMessage) {
                // setTextViewsTextColor runs first and the time colour is then overwritten for
                // each side, so this order decides the time colour.
                setChatImage(avatarMe, message.getSender());
                setAvatarVisibility(newModel, avatarMe);
                setTextViewsTextColor(R.color.bubble_text);
                usernameTextView.setTextColor(getColor(R.color.bubble_text));
                textViewDate.setTextColor(getColor(R.color.bubble_text));
                setViewsGravity(Gravity.RIGHT);
            } else {
                setChatImage(avatarContact, message.getSender());
                setAvatarVisibility(newModel, avatarContact);
                setTextViewsTextColor(R.color.bubble_text_contact);
                usernameTextView.setTextColor(getColor(R.color.bubble_text_contact));
                textViewDate.setTextColor(getColor(R.color.chat_item_time));
                setViewsGravity(Gravity.LEFT);
            }
            // Day headers are considered only on rows that start a group or stand alone (types 1
            // and 4), never inside a run.
            if (messageType == 1 || messageType == 4) {
                dateHolder.setVisibility(View.VISIBLE);
                setHeaderDateView(newModel);
            }
            mainChatContainer.setVisibility(View.VISIBLE);

            // The drawable depends on both the side (own or contact) and the position in the
            // group.
            mainChatContainer.setBackgroundResource(getBubbleViewByType(isCurrentMessage, messageType));
            // padding bottom
            int paddingBottomBubble = contextRef.get().getResources().getDimensionPixelSize(getPaddingBottomByType(messageType));
            int horizontalPadding = contextRef.get().getResources().getDimensionPixelSize(R.dimen.default_padding);
            // Horizontal padding is fixed, while the bottom padding comes from the dimension
            // chosen by bubble type.
            mainContainer.setPadding(horizontalPadding, 0, horizontalPadding, paddingBottomBubble);

            // Media type 1 is an image, and setAttachment may swap the bubble container for the
            // masked image. Otherwise the image is cleared and currentUrl reset, so a later image
            // bound here reloads.
            if (message.getMediaType() == 1) {
                setAttachment(newModel);
            } else {
                shapeImageView.setImageBitmap(null);
                currentUrl = null;
                shapeImageView.setVisibility(View.GONE);
            }
        }
    }

    // Bubble types: 1 = start of a group, 2 = middle, 3 = end, 4 = single
    private int getBubbleType(ChatItem newModel) {
        // A message joins a neighbour when their senders compare equal, the gap is at most
        // DateUtils.HOUR_IN_MILLIS and the neighbour is not flagged as an info message. Joining
        // only the previous gives 3, only the next gives 1, both gives 2, and neither gives 4,
        // which is also returned when the current message or sender is null. Example with one
        // sender: previous at 10:00, current at 10:20, next at 11:50 means 20 minutes back
        // (joined) and 90 minutes ahead (not joined), so the result is 3.
        int bubbleType = 4;
        if (newModel.getCurrentMessage() != null && newModel.getCurrentMessageSender() != null) {
            long currentMessTime = getMillis(newModel.getCurrentMessage().getSendDate());
            if (newModel.getNextMessage() != null && newModel.getNextMessageSender() != null) {
                long nextMessTime = getMillis(newModel.getNextMessage().getSendDate());
                if (newModel.getPreviousMessage() != null && newModel.getPreviousMessageSender() != null) {
                    long prevMessTime = getMillis(newModel.getPreviousMessage().getSendDate());
                    if (newModel.getNextMessageSender().equals(newModel.getCurrentMessage().getSender())) {
                        if (newModel.getPreviousMessageSender().equals(newModel.getCurrentMessage().getSender())) {
                            if (currentMessTime - prevMessTime <= DateUtils.HOUR_IN_MILLIS && !newModel.getPreviousMessage().isInfoMessage()) {
                                if (nextMessTime - currentMessTime <= DateUtils.HOUR_IN_MILLIS && !newModel.getNextMessage().isInfoMessage()) {
                                    bubbleType = 2;
                                } else {
                                    bubbleType = 3;
                                }
                            } else if (nextMessTime - currentMessTime <= DateUtils.HOUR_IN_MILLIS && !newModel.getNextMessage().isInfoMessage()) {
                                bubbleType = 1;
                            } else {
                                bubbleType = 4;
                            }
                        }  else {
                            if (nextMessTime - currentMessTime <= DateUtils.HOUR_IN_MILLIS && !newModel.getNextMessage().isInfoMessage()) {
                                bubbleType = 1;
                            } else {
                                bubbleType = 4;
                            }
                        }
                    } else if (newModel.getPreviousMessageSender() != null && newModel.getCurrentMessageSender() != null) {
                        if (newModel.getPreviousMessageSender().equals(newModel.getCurrentMessage().getSender())) {
                            if (newModel.getPreviousMessage().isInfoMessage()) {
                                bubbleType = 4;
                            } else {
                                if (currentMessTime - prevMessTime <= DateUtils.HOUR_IN_MILLIS) {
                                    bubbleType = 3;
                                } else {
                                    bubbleType = 4;
                                }
                            }
                        } else {
                            bubbleType = 4;
                        }
                    } else {
                        bubbleType = 4;
                    }
                } else if (newModel.getNextMessageSender() != null && newModel.getCurrentMessageSender() != null) {
                    if (newModel.getNextMessageSender().equals(newModel.getCurrentMessage().getSender()) &&
                            !newModel.getNextMessage().isInfoMessage()) {
                        if (nextMessTime - currentMessTime <= DateUtils.HOUR_IN_MILLIS) {
                            bubbleType = 1;
                        } else {
                            bubbleType = 4;
                        }
                    } else {
                        bubbleType = 4;
                    }
                } else {
                    bubbleType = 4;
                }
            } else if (newModel.getPreviousMessageSender() != null) {
                if (newModel.getPreviousMessageSender().equals(newModel.getCurrentMessage().getSender())) {
                    bubbleType = 3;
                    if (newModel.getPreviousMessage() != null) {
                        long prevMessTime = getMillis(newModel.getPreviousMessage().getSendDate());
                        if (currentMessTime - prevMessTime <= DateUtils.HOUR_IN_MILLIS && !newModel.getPreviousMessage().isInfoMessage()) {
                            bubbleType = 3;
                        } else {
                            bubbleType = 4;
                        }
                    }
                } else {
                    bubbleType = 4;
                }
            } else {
                bubbleType = 4;
            }
        }
        return bubbleType;
    }

    /**
     * Own messages use the mirror_ drawables for types 1 to 4. Contact messages map types 1 to 3
     * to their own drawables and every other value, 4 and the unset -1 included, to
     * bubble_single_grey.
     */
    private int getBubbleViewByType(boolean isCurrentMessage, int messageType) {
        if (isCurrentMessage) {
            switch (messageType) {
                case 1:
                    return R.drawable.mirror_bubble_start_grey;
                case 2:
                    return R.drawable.mirror_bubble_middle_grey;
                case 3:
                    return R.drawable.mirror_bubble_end_grey;
                case 4:
                    return R.drawable.mirror_bubble_single_grey;
                default:
                    return R.drawable.bubble_single_grey;
            }
        } else {
            switch (messageType) {
                case 1:
                    return R.drawable.bubble_start_grey;
                case 2:
                    return R.drawable.bubble_middle_grey;
                case 3:
                    return R.drawable.bubble_end_grey;
                default:
                    return R.drawable.bubble_single_grey;

            }
        }
    }

    /**
     * Maps bubble types to bottom-padding dimension ids as written: 2, 1 and 3 each have their own
     * id, and 4 or any other value shares the single-message one.
     */
    private int getPaddingBottomByType(int messageType) {
        switch (messageType) {
            case 2:
                return R.dimen.item_chat_start_message_padding_bottom;
            case 1:
                return R.dimen.item_chat_end_message_padding_bottom;
            case 3:
                return R.dimen.item_chat_top_message_padding_bottom;
            default:
                return R.dimen.item_chat_single_message_padding_bottom;
        }
    }

    /**
     * The avatar is revealed, with the display name as its text, only on the last message of a
     * sender's run: when there is no next message or the next sender differs. Otherwise it stays
     * INVISIBLE from the reset in loadNewModel and keeps its space.
     */
    private void setAvatarVisibility(ChatItem newModel, View avatar) {
        if (newModel.getCurrentMessageSender() != null) {
            if (newModel.getNextMessage() == null ||
                    !newModel.getNextMessage().getSender().equals(newModel.getCurrentMessageSender())) {
                avatar.setVisibility(View.VISIBLE);
                ((AvatarView) avatar).setText(newModel.getCurrentMessageSender().getDisplayName());
            }
        } else {
            avatar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies one colour to the message text, its links and the time; loadNewModel recolours the
     * time right after.
     */
    private void setTextViewsTextColor(int color) {
        int bubbleTextColor = getColor(color);
        textViewMessage.setTextColor(bubbleTextColor);
        textViewMessage.setLinkTextColor(bubbleTextColor);
        textViewDate.setTextColor(bubbleTextColor);
    }

    /**
     * Right gravity is used for own messages and left for contacts, applied to the container and
     * to the name, time and date rows.
     */
    private void setViewsGravity(int gravity) {
        mainContainer.setGravity(gravity);
        dateHolder.setGravity(gravity);
        textViewDate.setGravity(gravity);
        usernameTextView.setGravity(gravity);
    }

    /**
     * Resolves a colour id through the row context's resources.
     */
    private int getColor(int colorId) {
        return contextRef.get().getResources().getColor(colorId);
    }

    /**
     * Shows the image only when the message has an attachment and media type 1. The text bubble
     * container is then hidden, so the masked image stands in for the bubble.
     */
    private void setAttachment(ChatItem itemMessage) {

        boolean shouldAttach = itemMessage.getCurrentMessage() != null
                && itemMessage.getCurrentMessage().getAttachment() != null
                && itemMessage.getCurrentMessage().getMediaType() == 1;

        if (shouldAttach) {
            mainChatContainer.setVisibility(View.GONE);
            shapeImageView.setShape(setImageShape(itemMessage.getBubbleType()));
            shapeImageView.setVisibility(View.VISIBLE);

            // The listener reads the URL fields at tap time, so a tap sends whatever this holder
            // loaded last.
            shapeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentUrlToFullImage != null) {
                        BaseEvent event = new BaseEvent.BaseEventBuilder(14)
                                .setImagePaths(currentUrl, currentUrlToFullImage)
                                .build();
                        EventBusProvider.getInstance().post(event);
                    }
                }
            });
            // Cancels any Picasso request tied to this ImageView before a new one is started.
            Picasso.with(contextRef.get()).cancelRequest(shapeImageView);
            // The load is skipped when currentUrl already equals the attachment's full URL. When a
            // thumbnail exists, its URL is the one requested.
            if (currentUrl == null || !currentUrl.equals(itemMessage.getCurrentMessage().getAttachment().getUrl())) {
                String url = itemMessage.getCurrentMessage().getAttachment().getUrl();
                if (itemMessage.getCurrentMessage().getAttachmentThumbnail() != null) {
                    url = itemMessage.getCurrentMessage().getAttachmentThumbnail().getUrl();
                }
                // CENTER_INSIDE shows the placeholder unstretched; the target switches to
                // CENTER_CROP once the bitmap arrives.
                shapeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                Picasso.with(contextRef.get())
                        .load(url)
                        .placeholder(R.drawable.img_empty_square)
                        .error(R.drawable.img_empty_square)
                        .into(target);
                currentUrl = url;
                currentUrlToFullImage = itemMessage.getCurrentMessage().getAttachment().getUrl();
            }
        } else {
            shapeImageView.setImageBitmap(null);
            currentUrl = null;
            shapeImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the image mask for the bubble position: 1 start, 3 end, 4 single, and middle for 2 or
     * any other value.
     */
    private int setImageShape(int chatBubbleType) {
        switch (chatBubbleType) {
            case 1:
                return R.drawable.shape_picture_start;
            case 3:
                return R.drawable.shape_picture_end;
            case 4:
                return R.drawable.shape_picture_single;
            default:
                return R.drawable.shape_picture_middle;
        }
    }

    /**
     * Sets the avatar from the user's thumbnail URL and makes a tap post event 13 carrying that
     * user. A null view or null user leaves the avatar unchanged.
     */
    private void setChatImage(AvatarView avatarView, final User user) {
        if (avatarView != null && user != null) {
            avatarView.setImage(UserUtils.getUserThumbnailImageUrl(user));

            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseEvent event = new BaseEvent.BaseEventBuilder(13)
                            .selectedUser(user).build();
                    EventBusProvider.getInstance().post(event);
                }
            });
        }
    }

    /**
     * A null date becomes -1, so in getBubbleType a missing earlier date makes the gap exceed an
     * hour for any real timestamp.
     */
    private long getMillis(Date date) {
        if (date == null) {
            return -1;
        }
        return date.getTime();
    }

    /**
     * The first message (no previous one) gets its own date on top. Otherwise a bottom header with
     * the next message's date appears when the next message falls on a later calendar day than the
     * current one.
     */
    private void setHeaderDateView(ChatItem model) {
        // Needs the current send date; without it no header is shown.
        if (model != null && model.getCurrentMessage() != null && model.getCurrentMessage().getSendDate() != null) {
            // Current message date
            Calendar currentCal = Calendar.getInstance();
            currentCal.setTime(model.getCurrentMessage().getSendDate());
            // if there is no previous message
            if (model.getPreviousMessage() == null) {
                // show date on top
                topDateHeaderTextView.setVisibility(View.VISIBLE);
                topDateHeaderTextView.setText(getDateText(currentCal));
            } else if (model.getNextMessage() != null && model.getNextMessage().getSendDate() != null) {
                Calendar nextCal = Calendar.getInstance();
                // Next message date
                if (model.getNextMessage().getSendDate() != null) {
                    nextCal.setTime(model.getNextMessage().getSendDate());
                }
                // Check if the next message falls on a later day than the current message
                if (nextCal.get(Calendar.YEAR) > currentCal.get(Calendar.YEAR)
                        || (nextCal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR)
                        && nextCal.get(Calendar.DAY_OF_YEAR) > currentCal.get(Calendar.DAY_OF_YEAR))) {
                    // show date on bottom
                    bottomDateHeaderTextView.setVisibility(View.VISIBLE);
                    bottomDateHeaderTextView.setText(getDateText(nextCal));
                }
            }
        }
    }

    /**
     * dayDiff counts whole 24-hour periods between now and the given time, truncated toward zero.
     * For example, 30 hours back gives 1 and the Yesterday string, and 50 hours back gives 2 and
     * the two-days-ago string. More than two periods back, or a day or more ahead (negative), uses
     * the medium date format of the default locale.
     */
    private String getDateText(Calendar previousCal) {
        String dateToDisplay;
        Calendar currentCal = Calendar.getInstance();
        // Difference in whole days between now & the given time
        int dayDiff = (int) ((currentCal.getTimeInMillis() - previousCal.getTimeInMillis()) / 86400000L);
        // Check how long time passed between now & the given date
        if (dayDiff <= 2 && dayDiff >= 0) {
            if (dayDiff > 1) {
                // Two days ago
                dateToDisplay = contextRef.get().getString(R.string.IC_TWO_DAYS_AGO);
            } else if (dayDiff == 1) {
                // Yesterday
                dateToDisplay = contextRef.get().getString(R.string.IC_YESTERDAY);
            } else if (dayDiff == 0) {
                // Today
                dateToDisplay = contextRef.get().getString(R.string.IC_TODAY);
            } else {
                dateToDisplay = "";
            }
        } else {
            // Medium date format in the default locale
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            dateToDisplay = df.format(previousCal.getTime());
        }
        return dateToDisplay;
    }

    /**
     * Kept in a field because Picasso holds only a weak reference to a Target; the callbacks write
     * into shapeImageView.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (shapeImageView != null && bitmap != null) {
                int screenWidth = DeviceUtils.getScreenWidth(shapeImageView.getContext());

                boolean portrait = bitmap.getHeight() > bitmap.getWidth();
                // Portrait images (height greater than width) get half the screen width as width
                // and three quarters as height, and other images get the reverse. On a 1080-pixel
                // screen that is 540x810 or 810x540; a square bitmap counts as landscape.
                int width = (int) (screenWidth * (portrait ? 0.5f : 0.75f));
                int height = (int) (screenWidth * (!portrait ? 0.5f : 0.75f));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
                shapeImageView.setLayoutParams(lp);
                shapeImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The bitmap passes through Utils.getScaledChatImage and is cropped to fill the
                // fixed box.
                shapeImageView.setImageBitmap(Utils.getScaledChatImage(bitmap));
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Both the error and placeholder callbacks show the drawable Picasso passes in, which
            // is img_empty_square as set in setAttachment, and ignore null.
            if (shapeImageView != null && errorDrawable != null) {
                shapeImageView.setImageDrawable(errorDrawable);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            if (shapeImageView != null && placeHolderDrawable != null) {
                shapeImageView.setImageDrawable(placeHolderDrawable);
            }
        }
    };
}
