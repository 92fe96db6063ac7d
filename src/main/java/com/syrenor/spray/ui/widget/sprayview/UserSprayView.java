/*
 * Speech-bubble variant of ListSprayView that inflates the cell_speech_bubble layout and binds its
 * views to the inherited fields. SprayView's text, promo, distance and image logic then fill them,
 * along with the social and comment fields declared in ListSprayView.
 */
package com.syrenor.spray.ui.widget.sprayview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrenor.spray.R;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.ui.widget.SmallCommentView;

public class UserSprayView extends ListSprayView {
    public UserSprayView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public UserSprayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public UserSprayView(final Context context) {
        super(context);
    }

    @Override
    public void loadViews() {
        // Passing this as the root attaches the inflated views directly to this view, so
        // findViewById below finds them.
        LayoutInflater.from(getContext()).inflate(
                R.layout.cell_speech_bubble, this);

        // Only the detail text view is bound here; fullMessageText, avatarView and messageButton
        // stay null, so SprayView skips them.
        fullMessageDetailViewText = (CustomTextView) findViewById(R.id.detailview_text);

        // promo, location, image
        promoTextView = (CustomTextView) findViewById(R.id.tv_conversationProfileUsername);
        distanceText = (CustomTextView) findViewById(R.id.tv_conversationLocation);
        messageImage = (ImageView) findViewById(R.id.iv_sprayImage);

        // social buttons
        socialButtonsHolder = (LinearLayout) findViewById(R.id.rl_commentListItemSpraysContainer);
        socialIconFacebook = (ImageView) findViewById(R.id.commentListomment_fb);
        socialIconTwitter = (ImageView) findViewById(R.id.commentListomment_twitter);

        // comments
        peopleInSprayTextView = (CustomTextView) findViewById(R.id.tv_commentListPeopleInSpray);
        commentViewFirst = (SmallCommentView) findViewById(R.id.view_commentListComment1);
        commentViewSecond = (SmallCommentView) findViewById(R.id.view_commentListComment2);
    }


}
