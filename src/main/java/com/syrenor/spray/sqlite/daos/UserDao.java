/*
 * Builds reactive user queries on top of SyncedDao: a single user by id, users reached through a
 * relation stored on a model, and users who sent messages in a spray. The relation loaders take
 * the HasMany that a read mapper set on the model and require it to be a SelectFactory. They
 * narrow the Select it builds and pass it to the inherited fromSelect helpers. The chat helpers
 * reuse these: otherChatUser calls loadPeopleInRange, and lastMessageSender blocks on the injected
 * MessageDao when the last message is only a stub.
 */
package com.syrenor.spray.sqlite.daos;

import com.syrenor.spray.sqlite.HasMany;
import com.syrenor.spray.sqlite.ModelWriter;
import com.syrenor.spray.sqlite.Select;
import com.syrenor.spray.sqlite.SelectFactory;
import com.syrenor.spray.sqlite.models.Chat;
import com.syrenor.spray.sqlite.models.Message;
import com.syrenor.spray.sqlite.models.MessageMetadata;
import com.syrenor.spray.sqlite.models.Room;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.sqlite.models.UserMetadata;
import com.google.inject.Inject;
import com.squareup.sqlbrite.BriteDatabase;

import java.util.List;

import rx.Observable;

public class UserDao extends SyncedDao<User> {

    /**
     * Field-injected, so it is set only after construction; lastMessageSender uses it only when
     * the chat's last message is a stub.
     */
    @Inject
    private MessageDao messageDao;

    @Inject
    public UserDao(BriteDatabase db, ModelWriter modelWriter) {
        super(new UserMetadata(), db, modelWriter);
    }

    /**
     * The id is bound as a string argument, and the location relation is requested together with
     * the user columns.
     */
    public Observable<User> loadUser(long userId) {
        Select<User> query = new Select<>(metadata, metadata.selectAliases())
                .include("location")
                .where("users.ID = ?", String.valueOf(userId));
        return fromSelectSingleResult(query);
    }

    public Observable<List<User>> loadFollowed(User user, int limit) {
        HasMany<User> followed = user.getFollowed();
        if(!(followed instanceof SelectFactory))
            throw new IllegalArgumentException("getUserFollowingsHasMany() is not a relation");

        Select<User> query = (((SelectFactory<User>)followed)).get().limit(limit);
        return fromSelect(query);
    }

    @SuppressWarnings("unchecked")
    public Observable<List<User>> loadPeopleInRange(Room room, int limit) {
        HasMany<User> peopleInRange;

        // Any Room that is not a Spray is cast to Chat, so any other Room type fails here with a
        // ClassCastException.
        if(room instanceof Spray) {
            peopleInRange = ((Spray)room).getUsers();
        } else {
            peopleInRange = ((Chat)room).getUsers();
        }

        if(!(peopleInRange instanceof SelectFactory))
            throw new IllegalArgumentException("peopleInRange is not a relation");

        Select<User> query = ((SelectFactory<User>)peopleInRange).get().limit(limit);
        return fromSelect(query);
    }

    @SuppressWarnings("unchecked")
    public Observable<List<User>> loadBlockedUsers(User currentUser) {
        HasMany<User> followers = currentUser.getBlocked();
        if(!(followers instanceof SelectFactory))
            throw new IllegalArgumentException("getBlocked() is not a relation");

        Select<User> query = ((SelectFactory<User>)followers).get();
        return fromSelect(query);
    }

    @SuppressWarnings("unchecked")
    public Observable<List<User>> loadJoinedPeople(Spray spray) {
        MessageMetadata messageMetadata = new MessageMetadata();

        // Joins messages whose SENDER_ID equals the user ID, keeps only rows whose room id is this
        // spray's id and whose ROOM_TYPE is "sprays", and adds the message columns to the selected
        // fields.
        Select<User> query = new Select<>(metadata)
                .field(messageMetadata.selectAliasesAsString())
                .join(" join messages on " + metadata.columnAlias("ID") + " = " + messageMetadata.columnAlias("SENDER_ID"), "messages")
                .where(messageMetadata.columnAlias("ROOM_ID") + " = ? ", String.valueOf(spray.getId()))
                .where(messageMetadata.columnAlias("ROOM_TYPE") + " = ? ", "sprays");

        // A user who sent three messages in the spray matches three joined rows, so the query goes
        // through the distinct variant.
        return fromSyncDistinctSelect(query);
    }

    public Observable<User> lastMessageSender(Chat chat) {
        Message lastMessage = chat.getLastMessage();

        //Load last message in case the message is only a database stub
        if(lastMessage.isDatabaseStub()) {
            // Blocks the calling thread until the MessageDao emits and keeps its first emission.
            lastMessage = messageDao.find(lastMessage).toBlocking().first();
        }

        return find(lastMessage.getSender()).first();
    }

    public Observable<User> otherChatUser(Chat chat, final User currentUser) {
        // Loads at most two members of the chat; when the current user is one of them, the other
        // member is the answer.
        Observable<List<User>> chatUsers = loadPeopleInRange(chat, 2);
        return chatUsers.map(users -> {
            // Example: loaded users with ids 4 and 7 and a current id of 7 return the user with id
            // 4; zero or one loaded member returns the current user itself.
            if(users.size() < 2) {
                return currentUser;
            } else {
                if(users.get(0).getId() == currentUser.getId())
                    return users.get(1);
                else
                    return users.get(0);
            }
        });
    }
}
