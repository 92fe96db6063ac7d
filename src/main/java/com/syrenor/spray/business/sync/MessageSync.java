package com.syrenor.spray.business.sync;

import com.syrenor.spray.ActionSub;
import com.syrenor.spray.SafeAction;
import com.syrenor.spray.api.MessageApi;
import com.syrenor.spray.sqlite.daos.MessageDao;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.util.MessageUtils;
import com.syrenor.spray.util.OnNextSubscriber;
import com.syrenor.spray.util.Tuple;
import com.google.inject.Inject;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class MessageSync extends Sync {

  private volatile Room refreshedRoom = null;
  private MessageDao messageDao;
  private MessageApi messageApi;

  @Inject public MessageSync(MessageDao messageDao, MessageApi messageApi,
      CurrentUser currentUser) {
    this.messageDao = messageDao;
    this.messageApi = messageApi;

    // While active is true, every 5000 ms pulls the messages of the room set via setRefreshedRoom
    // that are newer than its newest stored one. combineLatest starts ticking only after active
    // has emitted at least once.
    Observable.combineLatest(active, Observable.interval(5000, TimeUnit.MILLISECONDS), Tuple.make())
        .filter(x -> x.getFirst()).observeOn(Schedulers.computation()).subscribe(new SafeAction(x -> {
      final Room room = refreshedRoom;
      if (room != null) {
        markAsBusy();
        // This blocking read runs on the computation scheduler, not the caller's thread.
        Date lastUpdatedAt = messageDao.newestServerUpdatedAt(room).toBlocking().first();
        messageApi.newMessagesForRoom(room, lastUpdatedAt).observeOn(Schedulers.io())
            .subscribe(new ActionSub<List<Message>>(messages -> {
              messageDao.save(inRoom(messages, room));
              markAsNotBusy();
            }, o -> markAsNotBusy(), o -> markAsNotBusy()));
      }
    }));
  }

  public Observable<List<Message>> forRoom(Room room, int limit) {
    return messageDao.forRoom(room, limit).map(messages -> {
      // A page shorter than limit means the cache may be incomplete, so the full limit is fetched
      // in the background; the caller still gets the cached list now.
      if (messages.size() < limit) {
        markAsBusy();
        messageApi.messagesForRoom(room, limit).observeOn(Schedulers.io())
            .subscribe(
                new ActionSub<List<Message>>(fetched -> messageDao.save(inRoom(fetched, room)),
                    o -> markAsNotBusy(), o -> markAsNotBusy()));
      }
      return messages;
    });
  }

  /**
   * Messages fetched for a room are stored in the room as it is stored here, so the server's copy
   * of the room that comes with each (its members among it) does not overwrite it.
   */
  private static List<Message> inRoom(List<Message> messages, Room room) {
    for (Message message : messages) {
      message.setRoom(room);
    }
    return messages;
  }

  public Observable<Message> saveMessage(final Message message, Room room) {
    final PublishSubject<Message> subject = PublishSubject.create();

    messageApi.save(message, room instanceof Spray).observeOn(Schedulers.io())
        .subscribe(new OnNextSubscriber<Message>() {
          @Override public void next(Message message) {
            messageDao.save(message);
            subject.onNext(message);
          }

          @Override public void error(Throwable t) {
            subject.onError(t);
          }
        });

    return subject;
  }

  /**
   * Setting null pauses the periodic refresh; the timer itself keeps running.
   */
  public void setRefreshedRoom(Room refreshedRoom) {
    this.refreshedRoom = refreshedRoom;
  }

  public void sendInteractionMessage(Room room, User currentUser, int typeOfInteraction) {
    messageApi.save(MessageUtils.createMessageWithType(typeOfInteraction, room, currentUser),
        true);
  }
}
