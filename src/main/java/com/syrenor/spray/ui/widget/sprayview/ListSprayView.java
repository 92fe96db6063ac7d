/*
 * Base for spray rows in a list, adding social icons, a joined-people count, up to two recent
 * comments and a full-width message image on top of SprayView. setModel lets SprayView bind first,
 * then picks a reference message: the syreNorMessage if present, otherwise the last message. It
 * passes that to setComments so the previews skip it. Subclasses fill the fields in loadViews, and
 * each helper checks its views for null so layouts without them still work.
 */
package com.syrenor.spray.ui.widget.sprayview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayAdapterItem;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.ui.widget.SmallCommentView;
import com.syrenor.spray.util.DeviceUtils;
import com.squareup.picasso.Picasso;

public abstract class ListSprayView extends SprayView {

    /**
     * Optional children filled by subclasses in loadViews; any may stay null.
     */
    protected LinearLayout socialButtonsHolder;
    protected ImageView socialIconFacebook;
    protected ImageView socialIconTwitter;
    protected CustomTextView peopleInSprayTextView;
    protected SmallCommentView commentViewFirst;
    protected SmallCommentView commentViewSecond;

    public ListSprayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListSprayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListSprayView(Context context) {
        super(context);
    }

    @Override
    public void setModel(SprayAdapterItem model) {
        super.setModel(model);

        Spray room = model.getRoom();
        Message sprayMessage = room.syreNorMessage() == null ? room.getLastMessage() : room.syreNorMessage();
        setSocialMediaImages(room);
        // The count shown is at least 1, so a stored 0 still reads as one person.
        setPeopleInSprayNumber(Math.max(1, room.getNumberOfPeopleJoined()));
        setComments(model, sprayMessage);
    }

    /**
     * Each icon shows only for a non-empty app link or tweet id. The holder is only ever made
     * visible here; resetViewsOnNewModelLoaded hides it again for each new model.
     */
    void setSocialMediaImages(Spray room) {
        if (socialIconFacebook != null && socialIconTwitter != null) {
            boolean isFacebook = room.getAppLink() != null && !room.getAppLink().isEmpty();
            boolean isTwitter = room.getTweetId() != null && !room.getTweetId().isEmpty();
            socialIconFacebook.setVisibility(isFacebook ? VISIBLE : GONE);
            socialIconTwitter.setVisibility(isTwitter ? VISIBLE : GONE);
            if (socialButtonsHolder != null && (isFacebook || isTwitter)) {
                socialButtonsHolder.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Picks the plural string resource form for value and formats value into it. Zero or less
     * hides the view instead.
     */
    protected void setPeopleInSprayNumber(int value) {
        if (peopleInSprayTextView != null) {
            if (value > 0) {
                String text = String.format(getResources().getQuantityString(2131230720, value), value);
                peopleInSprayTextView.setText(text);
            } else {
                peopleInSprayTextView.setVisibility(GONE);
            }
        }
    }

    /**
     * The first preview shows the last message unless it is null or equals the reference;
     * otherwise both previews are hidden here. The second preview shows lastMessage2 only when it
     * is non-null, differs from the reference, and the last message exists and differs from it.
     * Example: last A, second B, reference A hides the first slot but shows B in the second.
     */
    void setComments(SprayAdapterItem model, Message message) {
        if (commentViewFirst != null && commentViewSecond != null) {
            Spray room = model.getRoom();
            Message commentOne = room.getLastMessage();
            Message commentTwo = room.getLastMessage2();
            if (commentOne != null && !commentOne.equals(message)) {
                commentViewFirst.setMessage(commentOne);
                commentViewFirst.setVisibility(VISIBLE);
            } else {
                commentViewFirst.setVisibility(GONE);
                commentViewSecond.setVisibility(GONE);
            }
            if (commentTwo == null || commentTwo.equals(message) ||
                    commentOne == null || commentOne.equals(commentTwo)) {
                commentViewSecond.setVisibility(GONE);
            } else {
                commentViewSecond.setMessage(commentTwo);
                commentViewSecond.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    protected void resetViewsOnNewModelLoaded() {
        super.resetViewsOnNewModelLoaded();
        if (socialButtonsHolder != null) {
            socialButtonsHolder.setVisibility(GONE);
        }
    }

    @Override
    protected void onMessageBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        if (messageImage != null && bitmap != null) {
            setMessageImageSize();
            // The loaded bitmap is cropped to fill the sized area, while the placeholder below is
            // centred without cropping.
            messageImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            messageImage.setImageBitmap(bitmap);
            messageImage.invalidate();
        }
    }

    @Override
    protected void onMessagePrepareLoad(Drawable placeHolderDrawable) {
        if (messageImage != null && placeHolderDrawable != null) {
            setMessageImageSize();
            messageImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            messageImage.setImageDrawable(placeHolderDrawable);
        }
    }

    /**
     * Sets the image to screen width and 60% of that as height, so 1080 px wide gives 648 px high.
     */
    private void setMessageImageSize() {
        int width = DeviceUtils.getScreenWidth(messageImage.getContext());
        int height = (int) (width * 0.6f);
        messageImage.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }

    @Override
    protected void destroy() {
        // After SprayView's teardown, drops the references to the optional children.
        super.destroy();
        if (socialButtonsHolder != null) {
            socialButtonsHolder = null;
        }
        if (socialIconFacebook != null) {
            socialIconFacebook = null;
        }
        if (socialIconTwitter != null) {
            socialIconTwitter = null;
        }
        if (peopleInSprayTextView != null) {
            peopleInSprayTextView = null;
        }
        if (commentViewFirst != null) {
            commentViewFirst = null;
        }
        if (commentViewSecond != null) {
            commentViewSecond = null;
        }
    }

    /**
     * Package-private accessors for the two comment previews.
     */
    SmallCommentView getCommentViewFirst() {
        return commentViewFirst;
    }

    SmallCommentView getCommentViewSecond() {
        return commentViewSecond;
    }
}
