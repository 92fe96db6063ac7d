/*
 * Keeps chat rows in the local database in step with the room API. The constructor starts a poll
 * that, while the inherited active flag is true, reads the newest stored server timestamp and the
 * current user, then saves the chats the server reports as changed since then. Paged reads serve
 * local rows and start a server fetch when a page comes back short. Find, create and update calls
 * go to the API first and store the returned chat locally. markAsBusy and markAsNotBusy bracket
 * each network round trip.
 */
package com.syrenor.spray.business.sync;

import com.syrenor.spray.ActionSub;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.api.RoomApi;
import com.syrenor.spray.sqlite.daos.ChatDao;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.Tuple;
import com.google.inject.Inject;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class ChatSync extends Sync {

    private ChatDao chatDao;
    private RoomApi roomApi;

    @Inject
    public ChatSync(ChatDao chatDao, RoomApi roomApi, CurrentUser currentUser){
        this.roomApi = roomApi;
        this.chatDao = chatDao;

        // combineLatest emits on every 5-second tick and whenever active changes, so turning
        // active on starts a poll at once if the timer has ticked; the filter drops ticks while
        // active is false.
        Observable.combineLatest(active, Observable.interval(5000, TimeUnit.MILLISECONDS), Tuple.make())
                .filter(tuple -> tuple.getFirst())
                .observeOn(Schedulers.computation())
                .subscribe(new SafeAction<Tuple>(tuple -> {
                    markAsBusy();
                    // Blocks the computation thread until the newest stored server timestamp
                    // arrives, so only chats updated after it are requested.
                    Date lastUpdatedAt = chatDao.newestServerUpdatedAt().toBlocking().first();
                    User user = currentUser.get().toBlocking().first();
                    roomApi.updatedChatsForUser(user, lastUpdatedAt)
                            .observeOn(Schedulers.io())
                            .subscribe(new ActionSub<>(chats -> {
                                chatDao.save(chats);
                                markAsNotBusy();
                            }, throwable -> {
                                markAsNotBusy();
                            }, aVoid -> {
                                markAsNotBusy();
                            }));
                }));
    }

    /**
     * Emits the local page. When it holds fewer than limit rows, say 7 of 20, the same offset and
     * limit are also fetched from the server and saved, but that result is not part of this
     * emission.
     */
    public Observable<List<Chat>> forUser(User user, int offset, int limit) {
        return chatDao.loadChats(user, offset, limit).map(chats -> {
            if(chats.size() < limit){
                markAsBusy();
                Observable<List<Chat>> chatsObs = roomApi.chatsForUser(user, offset, limit);
                // Saving does not clear busy here; only error or completion does.
                chatsObs.subscribe(new ActionSub<List<Chat>>(savedChats -> {
                    chatDao.save(savedChats);
                }, throwable -> {
                    markAsNotBusy();
                }, aVoid -> {
                    markAsNotBusy();
                }));
            }

            return chats;
        });
    }

    public Observable<Chat> findOrCreateChat(List<User> users, User currentUser) {
        // The chat is saved on an io thread before it is passed on, so subscribers receive it only
        // after it is stored.
        return roomApi.findOrCreateChat(users, currentUser, null)
                .observeOn(Schedulers.io())
                .map(chat -> {
                    chatDao.save(chat);
                    return chat;
                });
    }

    public Observable<Long> createChatForUsers(List<User> selectedUsers, User user, String chatName){
        return roomApi.createChatForUsers(selectedUsers, user, chatName)
                .observeOn(Schedulers.io())
                .map(chat -> {
                    // Emits element 0 of the list that save returns for this single chat.
                    return chatDao.save(chat).get(0);
                });
    }

    public Observable<Void> updateChatProperties(Chat chat, String chatName, List<User> users){
        // Completion is not forwarded, so the subject emits one null on success or an error, and
        // never completes.
        PublishSubject<Void> subject = PublishSubject.create();
        roomApi.updateChatProperties(chat, chatName, users).subscribe(new ActionSub<Chat>(updatedChat -> {
            chatDao.save(updatedChat);
            subject.onNext(null);
        }, throwable -> {
            subject.onError(throwable);
        }, aVoid -> {
        }));

        return subject;
    }
}
