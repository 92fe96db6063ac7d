/*
 * Declares message reads per room, by date or by count, and writes; all return RxJava observables
 * except setMessageAsRead, which returns nothing.
 */
package com.syrenor.spray.api;

import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.Room;

import java.util.Date;
import java.util.List;

import rx.Observable;

public interface MessageApi {

    Observable<List<Message>> newMessagesForRoom(Room room, Date newerThan);

    Observable<List<Message>> messagesForRoom(Room room, int limit);

    Observable<Message> save(Message message, boolean isSpray);

    void setMessageAsRead(Message message);
}
