/*
 * Base for fragments with a message bar: it finds the spray and conversation bottom views,
 * whichever the layout has, and registers itself as their listener. A picked bitmap is scaled,
 * shown in the activity's preview layout or handed to bitmapSelected, and its average color kept
 * in currentImageColor; subclasses read bitmap and currentImageColor when they build a message. On
 * resume it cancels notifications, including the room's once roomId is set, and on destroy it
 * recycles any bitmap still held. Send, picture and keyboard methods are empty here for subclasses
 * to override.
 */
package com.syrenor.spray.ui.modules;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syrenor.spray.ObservableFragment;
import com.syrenor.spray.R;
import com.syrenor.spray.api.MessageApi;
import com.syrenor.spray.database.models.ParcelableContactUser;
import com.syrenor.spray.realm.dao.NotificationDao;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.ui.modules.tabs.TabsActivity;
import com.syrenor.spray.ui.widget.messagebar.ConversationMessageBottomView;
import com.syrenor.spray.ui.widget.messagebar.MessageBottomView;
import com.syrenor.spray.ui.widget.messagebar.SprayMessageBottomView;
import com.syrenor.spray.util.Utils;
import com.syrenor.spray.util.color.ColorUtils;
import com.google.inject.Inject;

import java.util.List;

public class FragmentWithMessages extends ObservableFragment implements MessageBottomView.BottomMessageViewListener
{
    protected SprayMessageBottomView sprayMessageBottomView;
    protected ConversationMessageBottomView conversationMessageBottomView;
    protected long roomId;
    protected Bitmap bitmap;
    protected String currentImageColor = null;
    protected List<ParcelableContactUser> contactUserList;

    @Inject
    private NotificationDao notificationDao;
    @Inject
    protected MessageApi messageApi;

    /**
     * Back is allowed unless the spray bar refuses it; without that bar the answer is always true.
     */
    public boolean canGetBack()
    {
        if (sprayMessageBottomView != null)
        {
            return sprayMessageBottomView.canUseBackAction();
        }

        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // A layout may hold either bar, both or neither, so each lookup is null-checked.
        sprayMessageBottomView = (SprayMessageBottomView) view.findViewById(R.id.sprayMessageBottomView);
        if (sprayMessageBottomView != null)
        {
            sprayMessageBottomView.setBottomMessageViewListener(this);
        }

        conversationMessageBottomView = (ConversationMessageBottomView) view.findViewById(R.id.conversationMessageBottomView);
        if (conversationMessageBottomView != null)
        {
            conversationMessageBottomView.setBottomMessageViewListener(this);
        }
    }

    public void onPictureSelected(Bitmap bmp) {}

    /**
     * Empty here; subclasses perform the send.
     */
    public void sendMessage(String message, boolean fromCamera) {}

    public void sendMessage(String message)
    {
        // A plain send passes false as the second argument.
        sendMessage(message, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getActivity() != null)
        {
            Utils.cancelGroupNotification(getActivity(), notificationDao);
        }

        // The keyboard is raised on resume except when the host is TabsActivity.
        if (!(getActivity() instanceof TabsActivity))
        {
            showKeyboard();
        }

        // roomId stays 0 until setRoomId is called, so only a set room's message notification is
        // cancelled.
        if (roomId > 0)
        {
            Utils.cancelNotification(getActivity(), String.valueOf(roomId), Utils.NOTIFICATIONS_TYPE_MESSAGES, notificationDao);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (sprayMessageBottomView != null)
        {
            sprayMessageBottomView.onFragmentPaused();
        }
    }

    protected void showPreviewImage(Bitmap bitmap)
    {
        // Scaled so its smallest side is 800 pixels, the size
        // ConversationFragment.onPictureSelected also uses.
        this.bitmap = Utils.getScaledImageToSmallestSide(bitmap, 800);

        RelativeLayout parent = (RelativeLayout) getActivity().findViewById(R.id.previewLayout);

        if (parent != null)
        {
            parent.setVisibility(View.VISIBLE);
            ImageView preview = (ImageView) getActivity().findViewById(R.id.preview);
            ImageButton btnClose = (ImageButton) getActivity().findViewById(R.id.btnClose);

            btnClose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    hidePreview();
                }
            });

            if (this.bitmap != null)
            {
                preview.setImageBitmap(this.bitmap);
            }
        }
        else
        {
            // Without a preview layout in the activity, the scaled bitmap goes to the
            // bitmapSelected hook instead.
            bitmapSelected(this.bitmap);
        }

        // Kept for ConversationFragment.createMessage, which stores it as the message's media
        // color.
        currentImageColor = ColorUtils.getAverageColor(this.bitmap);
    }

    protected void bitmapSelected(final Bitmap bitmap)
    {

    }

    protected void hidePreview()
    {
        // The activity is checked because this also runs from the send callback after messageSync
        // responds.
        if (getActivity() != null)
        {
            RelativeLayout parent = (RelativeLayout) getActivity().findViewById(R.id.previewLayout);
            if (parent != null)
            {
                parent.setVisibility(View.GONE);
            }
        }
    }

    public void showKeyboard()
    {
        if (sprayMessageBottomView != null)
        {
            sprayMessageBottomView.resumeKeyboard();
        }
    }

    @Override
    public void onSendClicked(String message)
    {
    }

    @Override
    public void onBitmapSelected(Bitmap bitmap)
    {
        showPreviewImage(bitmap);
    }

    @Override
    public void onKeyboardShow()
    {

    }

    protected void enableControls()
    {
    }

    protected void setMessageAsRead(Message message)
    {
        // Partially downloaded messages are not marked read.
        if (message != null && !message.isPartiallyDownloaded())
        {
            messageApi.setMessageAsRead(message);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (bitmap != null)
        {
            // ConversationFragment clears the field after each send, so only a picture that was
            // never sent is recycled here.
            bitmap.recycle();
            bitmap = null;
        }
    }

    public void setRoomId(long roomId)
    {
        this.roomId = roomId;
    }

    public void setContactUserList(List<ParcelableContactUser> userListToCreateRoom)
    {
        this.contactUserList = userListToCreateRoom;
    }

    /**
     * Receives the message returned by the save; ConversationFragment uses it to replace its local
     * copy.
     */
    protected interface MessageSentCallback
    {
        void onMessageSent(Message message);
    }
}
