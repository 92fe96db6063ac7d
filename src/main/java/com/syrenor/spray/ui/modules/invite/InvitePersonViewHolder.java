/*
 * Binds one ContactUser to an invite row, showing the name, the avatar and an invite button. The
 * button label reflects whether the invite was already sent. A click posts a type 25 event
 * carrying the bound contact on the shared event bus, where InviteActivity passes it to the list
 * fragment.
 */
package com.syrenor.spray.ui.modules.invite;

import android.view.View;
import android.widget.TextView;

import com.syrenor.spray.R;
import com.syrenor.spray.realm.models.ContactUser;
import com.syrenor.spray.ui.modules.maintabs.util.ListItemViewHolder;
import com.syrenor.spray.ui.widget.AvatarView;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.util.BaseEvent;
import com.syrenor.spray.util.EventBusProvider;

public class InvitePersonViewHolder extends ListItemViewHolder<ContactUser> implements View.OnClickListener {

    private final AvatarView avatarView;
    private final TextView textView;
    private final CustomButton inviteButton;
    /**
     * Stored by each bind so the click handler knows which contact this recycled row currently
     * shows.
     */
    private ContactUser contactUser;

    public InvitePersonViewHolder(final View itemView) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.list_item_invite_person_text_view);
        avatarView = (AvatarView) itemView.findViewById(R.id.list_item_invite_person_avatar);
        inviteButton = (CustomButton) itemView.findViewById(R.id.list_item_invite_person_button);
        inviteButton.setOnClickListener(this);
    }

    @Override
    public void loadNewModel(final ContactUser contactUser) {
        // A null model returns early and leaves the row showing its previous contact, with that
        // contact still used for clicks.
        if (contactUser == null) {
            return;
        }
        this.contactUser = contactUser;
        if (textView != null) {
            if (contactUser.getName() != null) {
                textView.setText(contactUser.getName());
            } else {
                // Set explicitly so a recycled row does not keep the previous contact's name.
                textView.setText("");
            }
        }
        // Without a name, the avatar text is cleared so a recycled row shows nothing from an earlier binding.
        if (avatarView != null) {
            avatarView.setText(contactUser.getName() != null ? contactUser.getName() : "");
            avatarView.setImage(contactUser.getPhotoPath());
        }

        if(inviteButton != null) {
            // Recomputed on every bind, so a recycled row shows "invited" only for contacts whose
            // isSend is true.
            inviteButton.setText(contactUser.isSend() ? R.string.invited : R.string.invite);
        }
    }

    @Override
    public void onClick(View v) {
        // The click listener is set only on the invite button; the id check and null check guard
        // against clicks before any model is bound.
        if (v.getId() == R.id.list_item_invite_person_button && contactUser != null) {
            // event type 25: invite this contact
            BaseEvent e = new BaseEvent.BaseEventBuilder(25)
                    .setContactUser(contactUser)
                    .build();
            EventBusProvider.getInstance().post(e);
        }
    }
}
