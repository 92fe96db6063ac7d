/*
 * A detail-style spray view that inflates its own layout into the parent's fields in loadViews. It
 * forces the message text visible after the parent binds a model and hides the message button for
 * cell type 2.
 */
package com.syrenor.spray.ui.widget.sprayview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.syrenor.spray.ui.modules.detailviews.DetailsSprayView;
import com.syrenor.spray.ui.modules.maintabs.rooms.SprayAdapterItem;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.ui.widget.CustomTextView;
import com.syrenor.spray.ui.widget.peoplejoinedview.PeopleJoinedAvatarView;

public class CommentSprayView extends DetailsSprayView {

    public CommentSprayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CommentSprayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentSprayView(Context context) {
        super(context);
    }

    @Override
    public void loadViews() {

        LayoutInflater.from(getContext()).inflate(2130903107, this);

        // Fills the fields declared by DetailsSprayView, so the parent's binding code works
        // against this layout.
        peopleJoinedAvatarView = (PeopleJoinedAvatarView) findViewById(2131689733);
        distanceText = (CustomTextView) findViewById(2131689727);
        promoTextView = (CustomTextView) findViewById(2131689728);
        avatarView = (AvatarView) findViewById(2131689708);
        fullMessageDetailViewText = (CustomTextView) findViewById(2131689709);
        messageImage = (ImageView) findViewById(2131689729);

        messageButton = findViewById(2131689730);

        detailsFacebookButton = (CustomButton) findViewById(2131689731);
        // Both share buttons send clicks to this view, which therefore acts as their click
        // listener.
        detailsFacebookButton.setOnClickListener(this);
        detailsTwitterButton = (CustomButton) findViewById(2131689732);
        detailsTwitterButton.setOnClickListener(this);
    }

    @Override
    public void setModel(SprayAdapterItem model) {
        super.setModel(model);
        // Made visible after the parent's binding, so the text stays shown whatever the parent
        // set.
        if (fullMessageDetailViewText != null) {
            fullMessageDetailViewText.setVisibility(VISIBLE);
        }
        if (model.getViewCellType() == 2) {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            messageButton.setVisibility(View.INVISIBLE);
        }
    }
}
