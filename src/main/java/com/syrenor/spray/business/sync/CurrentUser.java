package com.syrenor.spray.business.sync;

import android.content.Context;

import com.syrenor.spray.SafeAction;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.api.parse.transformers.UserTransformer;
import com.syrenor.spray.sqlite.DatabaseHelper;
import com.syrenor.spray.sqlite.daos.UserDao;
import com.syrenor.spray.sqlite.models.User;
import com.google.inject.Inject;
import com.squareup.sqlbrite.BriteDatabase;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import rx.Observable;

public class CurrentUser {
    private UserDao userDao;
    private BriteDatabase db;

    @Inject
    public CurrentUser(UserDao userDao, BriteDatabase db) {
        this.userDao = userDao;
        this.db = db;
    }

    public void fetch() {
        UserParse.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e != null) {
                    return;
                }
                UserParse userParse = (UserParse) object;
                userDao.findByServerId(userParse.getObjectId()).first().subscribe(new SafeAction<User>(loaded -> {
                    User user = new UserTransformer().toModel(userParse);
                    if(loaded!= null){
                        // Reusing the local row id lets the save update the existing user instead
                        // of adding a second row.
                        user.setId(loaded.getId());
                    }
                    userDao.save(user);
                }));
            }
        });
    }

    /**
     * Emits null when no one is logged in. Otherwise the local copy is written only if it is
     * missing or older than the server's, and the returned query emits the user once it is stored.
     */
    public Observable<User> get() {
        UserParse currentUser = (UserParse) UserParse.getCurrentUser();
        Observable<User> userObs;
        if (currentUser == null) {
            userObs = Observable.just(null);
        } else {
            User user = new UserTransformer().toModel(currentUser);
            userDao.findByServerId(currentUser.getObjectId()).first().subscribe(new SafeAction<User>(loaded -> {
                if (loaded != null) {
                    user.setId(loaded.getId());
                }
                if (loaded == null || loaded.getServerUpdatedAt().before(currentUser.getUpdatedAt())) {
                    userDao.save(user);
                }
            }));

            userObs = userDao.findByServerId(currentUser.getObjectId()).filter(stored -> stored != null);
        }

        return userObs;
    }

    /**
     * Ends the Parse session and deletes the entire local database. The open database is closed
     * first, so the next query opens a new, empty one instead of reading the deleted file.
     */
    public void logout(Context context) {
        ParseUser.logOut();
        db.close();
        DatabaseHelper.deleteDatabase(context);
    }
}
