/*
 * Chat queries backed by the synced DAO. Each chat is loaded with its sender, creator and last
 * message joined in.
 */
package com.syrenor.spray.sqlite.daos;

import android.database.Cursor;

import com.syrenor.spray.sqlite.HasMany;
import com.syrenor.spray.sqlite.ModelWriter;
import com.syrenor.spray.sqlite.Select;
import com.syrenor.spray.sqlite.SelectFactory;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.ChatMetadata;
import com.syrenor.spray.sqlite.models.User;
import com.google.inject.Inject;
import com.squareup.sqlbrite.BriteDatabase;

import java.util.List;

import rx.Observable;

public class ChatDao extends SyncedDao<Chat> {
    @Inject
    public ChatDao(BriteDatabase db, ModelWriter modelWriter) {
        super(new ChatMetadata(), db, modelWriter);
    }

    /**
     * Starts from the user's chats relation, which must be backed by a SelectFactory, or an
     * IllegalArgumentException is thrown. It keeps chats with more than one person in range and a
     * last message ID above 0, then returns one page of them, newest server update first.
     */
    public Observable<List<Chat>> loadChats(User user, int offset, int limit) {
        final HasMany<Chat> chatsHasMany = user.getChats();
        if (!(chatsHasMany instanceof SelectFactory)) {
            throw new IllegalArgumentException("getChats() is not a relation");
        }
        Select<Chat> query = ((SelectFactory) chatsHasMany).get()
                .include("sender")
                .include("creator")
                .include("last_message")
                .where(metadata.columnAlias("NUMBER_OF_PEOPLE_IN_RANGE") + " > ? ", String.valueOf(1))
                .where(metadata.columnAlias("LAST_MESSAGE_ID") + " > ? ", String.valueOf(0))
                .limit(limit)
                .offset(offset)
                .order(metadata.columnAlias("SERVER_UPDATED_AT") + " DESC");
        return fromSelect(query);
    }

    public Observable<Chat> loadChat(long id) {
        // The literal "chats.ID" refers to the base table directly, since the base table is not
        // aliased.
        Select<Chat> query = new Select(metadata, metadata.selectAliases()).include("sender").include("creator").include("last_message").where("chats.ID = ?", String.valueOf(id));
        return fromSelectSingleResult(query);
    }

    public Observable<Long> numberOfChatUsers(Chat chat) {
        return inBackground(() -> {
            // count(*) always yields exactly one row, so moveToFirst succeeds and column 0 holds
            // the count. The finally block closes the cursor even if reading it throws.
            Cursor cursor = db.query("select count(*) from chat_users where CHAT_ID = ?", String.valueOf(chat.getId()));
            try {
                cursor.moveToFirst();
                return cursor.getLong(0);
            } finally {
                cursor.close();
            }
        });
    }
}
