/*
 * Chat screen logic: it shows a room's messages in a recycler list, pages more of them in and
 * sends new text or picture messages. loadMessages ties the loadMore subject to
 * messageSync.forRoom, and each result goes through appendMessages, which links neighbouring items
 * and adds the ones not yet shown. Sending puts a local message in the list at once, saves it
 * through messageSync and, on success, swaps in the server copy by way of localMessageToReplace
 * and replaceMessage. currentUser, currentRoom, bitmap, the adapter and the layout manager are
 * shared by these paths, and the adapter and layoutManager must be set before messages are loaded,
 * appended or sent.
 */
package com.syrenor.spray.ui.modules;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.syrenor.spray.R;
import com.syrenor.spray.RoomShown;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.api.RoomApi;
import com.syrenor.spray.api.UserReportApi;
import com.syrenor.spray.business.sync.CurrentUser;
import com.syrenor.spray.business.sync.MessageSync;
import com.syrenor.spray.realm.dao.NotificationDao;
import com.syrenor.spray.realm.models.Attachment;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.chat.ChatItem;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.util.AnalyticsConstants;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import roboguice.inject.InjectView;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public class ConversationFragment extends FragmentWithMessages
{
    /**
     * Being scrolled within this many items of the top lets loadMoreMessages request the next
     * page.
     */
    protected final int LOAD_MORE_MARGIN = 4;
    /**
     * Added to the current item count to form the size asked of messageSync.forRoom; with 20 items
     * the next request is for 25.
     */
    protected final int PAGE_SIZE = 5;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    protected User currentUser;
    /**
     * Server id of the last message sent, set only when a save succeeds and a callback was given.
     */
    protected String lastMessageId = null;
    protected Date lastDownloadedMessageDate;
    protected boolean sendingMessage = false;
    protected RecyclingListAdapter adapter = null;
    protected Room currentRoom = null;
    /**
     * Local messages whose save has not finished, in send order; createMessage creates the list on
     * first use.
     */
    protected List<Message> pendingUpdate = null;
    /**
     * The exact local instance the next replaceMessage searches for; it is set just before the
     * sent callback runs.
     */
    private Message localMessageToReplace = null;
    /**
     * Item count at the last page trigger; -1 never equals a count, so the first trigger always
     * passes.
     */
    private int sizeOfLastLoading = -1;

    /**
     * Each emission starts a fresh, larger message query; it is created holding a null value, so
     * new subscribers get one at once.
     */
    protected BehaviorSubject<Void> loadMore;
    protected BehaviorSubject<Boolean> hasMoreMessagesObservable;
    private Handler keyboardHandler = new Handler();
    /**
     * Posted by onKeyboardShow with a 500 ms delay; it only raises shouldHideKeyboard.
     */
    private Runnable keyboardRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            shouldHideKeyboard = true;
        }
    };
    private boolean shouldHideKeyboard = true;

    @Inject
    protected UserReportApi userReportApi;
    @InjectView(R.id.progress)
    protected ProgressBar loadingProgress;

    @Inject
    protected CurrentUser currentUserSubject;
    @Inject
    protected RoomApi roomApi;

    @RoomShown
    @Inject
    protected BehaviorSubject<String> roomShown;
    @Inject
    protected NotificationDao notificationDao;

    @Inject
    protected MessageSync messageSync;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        hasMoreMessagesObservable = BehaviorSubject.create(true);
        loadMore = BehaviorSubject.create((Void) null);

        // The progress bar follows messageSync's busy flag for as long as the lifecycle binding
        // passes values through.
        bindToLifecycle(messageSync.isBusy()).subscribe(new SafeAction<>(new Action1<Boolean>()
        {
            @Override
            public void call(Boolean b)
            {
                loadingProgress.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        }));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // createMessage reads currentUser as the sender, so the field holds whatever this subject
        // last emitted.
        bindToLifecycle(currentUserSubject.get()).subscribe(new SafeAction<>(new Action1<User>()
        {
            @Override
            public void call(User user)
            {
                currentUser = user;
            }
        }));
    }

    protected void createMessage(final Room room, final MessageSentCallback messageSentCallback, String text, Bitmap bitmap)
    {
        // Type 0 stays for text-only messages; an attached bitmap switches it to 1 below.
        final Message message = new Message();
        message.setMediaType(0);
        if (bitmap!= null)
        {
            // Both the full image and a separate thumbnail are encoded, and the thumbnail's size
            // text and the color from showPreviewImage go on the message too.
            final Attachment atta = new Attachment();
            atta.setBytes(Utils.getBytesForSendingBitmap(bitmap));
            message.setAttachment(atta);

            Attachment thumbnail = new Attachment();
            Bitmap thumbnailBitmap = Utils.getThumbnailBitmap(bitmap);
            message.setMediaSize(Utils.getThumbnailSizeText(thumbnailBitmap));
            thumbnail.setBytes(Utils.getBytesFromThumbnailBitmap(thumbnailBitmap));
            message.setAttachmentThumbnail(thumbnail);
            message.setMediaType(1);
            message.setMediaColor(currentImageColor);
        }
        if (text != null)
        {
            // Text is stored trimmed, so "  hi " is sent as "hi".
            String trim = text.trim();
            message.setText(trim);
        }
        message.setSender(currentUser);
        message.setRoom((Room) room.toServerRelationObject());
        // A random id identifies this local message until the server copy replaces it.
        message.setLocalIdentifier(UUID.randomUUID().toString());

        // Added before the save so it shows at once; replaceMessage later finds it by reference to
        // swap in the saved copy.
        sendingMessage = true;
        addMessageToAdapter(message);
        scrollListAfterNewMessage();

        // Kept in send order so the sent callback can tell whether other saves are still in
        // flight.
        if (pendingUpdate == null)
        {
            pendingUpdate = new ArrayList<>();
        }
        pendingUpdate.add(message);
        // The preview is hidden at once, since its picture is now part of this message.
        hidePreview();
        bindToLifecycle(messageSync.saveMessage(message, room)).subscribe(new OnNextSubscriber<Message>()
        {
            @Override
            public void error(Throwable throwable)
            {
                // On failure the message leaves the pending list and the subclass's enableControls
                // hook runs.
                pendingUpdate.remove(message);
                enableControls();
            }

            @Override
            public void next(Message messageSend)
            {
                // Must be set before the callback, whose replaceMessage searches the adapter for
                // this instance; removal from pendingUpdate comes after, so inside the callback
                // this message is still counted.
                localMessageToReplace = message;
                if (messageSentCallback != null)
                {
                    messageSentCallback.onMessageSent(messageSend);

                    lastMessageId = messageSend.getServerId();
                }
                pendingUpdate.remove(message);
            }
        });
    }

    @Override
    public void onPictureSelected(final Bitmap bmp)
    {
        // The picture is scaled so its smallest side is 800 pixels and sent at once with empty
        // text.
        bitmap = Utils.getScaledImageToSmallestSide(bmp, 800);
        sendMessage("", true);
    }

    private void releaseBitmap()
    {
        // Only the field is cleared; the Bitmap object itself is not recycled here.
        if (bitmap != null)
        {
            bitmap = null;
        }
    }

    /**
     * Hook run before each accepted send; empty here.
     */
    protected void onSendingAction()
    {

    }

    @Override
    public void sendMessage(String text, final boolean forced)
    {
        // A send goes ahead when forced with a room, when the text has a non-blank character or
        // when a picture is waiting; sendMessage("   ", false) with no picture falls to the else
        // branch.
        if ((forced && this.currentRoom != null) || !text.trim().isEmpty() || bitmap != null)
        {
            onSendingAction();
            if (sprayMessageBottomView != null)
            {
                sprayMessageBottomView.onMessageSending();
                sprayMessageBottomView.clearEditText();
            }
            if (conversationMessageBottomView != null)
            {
                conversationMessageBottomView.onMessageSending();
                conversationMessageBottomView.clearEditText();
            }

            // Runs with the saved copy once messageSync reports success.
            MessageSentCallback messageSentCallback = new MessageSentCallback()
            {
                @Override
                public void onMessageSent(Message message)
                {
                    releaseBitmap();
                    // The saved copy is pointed at the full room shown here instead of the
                    // relation object createMessage set.
                    message.setRoom(currentRoom);
                    if (recyclerView != null && adapter != null && adapter.getItemCount() > 0)
                    {
                        scrollListAfterNewMessage();
                    }

                    if (sprayMessageBottomView != null)
                    {
                        sprayMessageBottomView.onMessageSend();
                    }

                    if (conversationMessageBottomView != null)
                    {
                        conversationMessageBottomView.onMessageSend();
                    }

                    hidePreview();

                    // Swaps the local item for the saved copy, found through
                    // localMessageToReplace.
                    replaceMessage(message);

                    setMessageAsRead(message);

                    sendingMessage = false;

                    // The message just saved is still in pendingUpdate here, so size > 1 means
                    // another send is waiting; with [A, B] pending when A's result arrives,
                    // lastDownloadedMessageDate becomes A's send date.
                    if (pendingUpdate != null && !pendingUpdate.isEmpty() && pendingUpdate.get(0).getRoom().equals(currentRoom))
                    {
                        if (pendingUpdate.size() > 1)
                        {
                            lastDownloadedMessageDate = pendingUpdate.get(0).getSendDate();
                        }
                        scrollListAfterNewMessage();
                    }
                }
            };
            // The analytics event depends on whether the room is a Spray and whether a picture is
            // attached.
            if (currentRoom instanceof Spray)
            {
                analyticsProvider.sendEvent(bitmap != null ? AnalyticsConstants.EVENT_SPRAY_REPLIED_WITH_IMAGE : AnalyticsConstants.EVENT_SPRAY_REPLIED_WITH_TEXT);
            }
            else
            {
                analyticsProvider.sendEvent(bitmap != null ? AnalyticsConstants.EVENT_IMAGE_SENT : AnalyticsConstants.EVENT_TEXT_SENT);
            }
            // bitmap is passed before releaseBitmap clears the field, so createMessage still
            // encodes the picture.
            createMessage(currentRoom, messageSentCallback, text, bitmap);
            releaseBitmap();
        }
        else
        {
            // With nothing to send the bottom views still get the same end-of-send notice as after
            // a successful send.
            if (sprayMessageBottomView != null)
            {
                sprayMessageBottomView.onMessageSend();
            }
            if (conversationMessageBottomView != null)
            {
                conversationMessageBottomView.onMessageSend();
            }
        }
    }

    @Override
    public void onSendClicked(String message)
    {
        sendMessage(message);
    }

    protected void scrollListAfterNewMessage()
    {
        // New messages are appended, so the last position is where they appear.
        scrollList(adapter.getItemCount() - 1);
    }

    protected void scrollList(int pos)
    {
        layoutManager.scrollToPosition(pos);
    }

    // Replaces the locally added item with the message returned by the server
    protected void replaceMessage(Message message)
    {
        // Also relinks it with the items around it. With a single item there is no neighbour to
        // link.
        final ChatItem chatItem = new ChatItem(message);
        // The position is -1 when the local instance is not in the list; then neither neighbour is
        // linked.
        int position = indexOfLocalMessage(localMessageToReplace);

        // Item 0 has no previous neighbour, and the bound in the next test keeps the last item
        // from looking for a next one.
        if (position > 0)
        {
            Object item = adapter.get(position - 1);
            if (item instanceof ChatItem)
            {
                ChatItem prevChatItem = ((ChatItem) item);
                prevChatItem.setNextMessage(message);
                chatItem.setPreviousMessage(prevChatItem.getCurrentMessage());
            }
        }
        if (position >= 0 && position < adapter.getItemCount() - 1)
        {
            Object item = adapter.get(position + 1);
            if (item instanceof ChatItem)
            {
                ChatItem nextChatItem = ((ChatItem) item);
                nextChatItem.setPreviousMessage(message);
                chatItem.setNextMessage(nextChatItem.getCurrentMessage());
            }
        }

        adapter.replace(chatItem, position);
    }

    /**
     * Searches from the end, where locally sent items are appended, and matches by reference
     * rather than by id; returns -1 when absent.
     */
    private int indexOfLocalMessage(Message local)
    {
        for (int i = adapter.getItemCount() - 1; i >= 0; i--)
        {
            Object item = adapter.get(i);
            if (item instanceof ChatItem && ((ChatItem) item).getCurrentMessage() == local)
            {
                return i;
            }
        }
        return -1;
    }

    protected void appendMessages(List<Message> messages)
    {
        if (messages != null)
        {
            // Both flags are read before adding, so the list only follows new items when its last
            // item was fully visible, and controls are enabled only when the list started empty.
            final boolean wasAdapterEmpty = adapter.isEmpty();
            final boolean onLastMessage = layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1;

            // Walked from its end, with index i+1 as the message before and i-1 as the one after;
            // for [C, B, A], A is added with next B, then B between A and C, then C after B. Items
            // already shown are skipped but still serve as neighbours.
            for (int i = messages.size() - 1; i >= 0; i--)
            {
                Message currentMessage = messages.get(i);

                Message previousMessage = null;
                if (i < messages.size() - 1)
                {
                    previousMessage = messages.get(i + 1);
                }

                Message afterMessage = null;
                if (i > 0)
                {
                    afterMessage = messages.get(i - 1);
                }

                if (isNew(currentMessage))
                {
                    adapter.add(new ChatItem(previousMessage, currentMessage, afterMessage, 2));
                }
            }

            if (onLastMessage)
            {
                scrollListAfterNewMessage();
            }

            if (wasAdapterEmpty)
            {
                enableControls();
            }
        }
    }

    /**
     * Compares ids against every adapter item in turn, so appending m messages to n items takes
     * about n times m checks; a null message counts as new.
     */
    protected boolean isNew(Message message)
    {
        boolean isNew = true;
        for (Object chatItem : adapter.getItems())
        {
            if (!(chatItem instanceof ChatItem))
            {
                continue;
            }

            Message singleMessage = ((ChatItem) chatItem).getCurrentMessage();
            if (singleMessage != null && message != null)
            {
                if (singleMessage.getId() == message.getId())
                {
                    isNew = false;
                    break;
                }
            }
        }

        return isNew;
    }

    @Override
    public void onKeyboardShow()
    {
        // Nothing happens when the list is empty or its last item is already visible.
        if (recyclerView != null && adapter != null && adapter.getItemCount() > 0)
        {
            int totalItemCount = adapter.getItemCount();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            if (lastVisibleItem != totalItemCount - 1)
            {
                int lastPos = totalItemCount - 1;

                recyclerView.smoothScrollToPosition(lastPos);

                keyboardHandler.postDelayed(keyboardRunnable, 500);
            }
        }
    }

    /**
     * Every scroll event, in any direction, calls loadMoreMessages, which does its own checks.
     */
    public class EndlessScrollListener extends RecyclerView.OnScrollListener
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            loadMoreMessages();
        }
    }

    protected void loadMoreMessages()
    {
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        // Fires only near the top, with a room and a non-empty list, and when the count changed
        // since the last trigger; with 10 items a trigger records 10, and further scrolls do
        // nothing until a load changes the count, so a load that adds nothing stops paging.
        if (currentRoom != null && firstVisibleItem < LOAD_MORE_MARGIN && !adapter.isEmpty() && sizeOfLastLoading != adapter.getItemCount())
        {
            loadMore.onNext(null);
            sizeOfLastLoading = adapter.getItemCount();
        }
    }

    protected void addMessageToAdapter(Message message)
    {
        // The new item is linked with the current last item before being appended.
        final ChatItem chatItem = new ChatItem(message);
        if (adapter.getItemCount() > 0)
        {
            Object item = adapter.get(adapter.getItemCount() - 1);
            if (item instanceof ChatItem)
            {
                ChatItem prevChatItem = ((ChatItem) item);
                prevChatItem.setNextMessage(message);
                chatItem.setPreviousMessage(prevChatItem.getCurrentMessage());
            }
        }

        adapter.add(chatItem);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Leaving the screen clears both the shown room and the room messageSync refreshes.
        roomShown.onNext(null);
        messageSync.setRefreshedRoom(null);
    }

    private Subscription loadMoreSubscription;
    private Subscription messagesSubscription;

    /**
     * Binds loadMore to one room: any earlier loadMore subscription is dropped, and each emission
     * replaces the running forRoom query with one asking for the item count plus PAGE_SIZE, whose
     * results go to appendMessages.
     */
    protected void loadMessages(final Room room)
    {
        if (loadMoreSubscription != null)
        {
            loadMoreSubscription.unsubscribe();
        }
        // loadMore is a BehaviorSubject, so this subscription is handed its current value at once;
        // the onNext at the end then starts another query that replaces the first.
        loadMoreSubscription = bindToLifecycle(loadMore).subscribe(new SafeAction<>(new Action1<Void>()
        {
            @Override
            public void call(Void user)
            {
                if (messagesSubscription != null)
                {
                    messagesSubscription.unsubscribe();
                }
                // The item count is read when the emission arrives, so each request grows with the
                // list.
                messagesSubscription = bindToLifecycle(messageSync.forRoom(room, adapter.getItemCount() + PAGE_SIZE)).subscribe(new SafeAction<>(new Action1<List<Message>>()
                {
                    @Override
                    public void call(List<Message> messages)
                    {
                        appendMessages(messages);
                    }
                }));
            }
        }));

        messageSync.setRefreshedRoom(room);
        loadMore.onNext(null);
    }
}
