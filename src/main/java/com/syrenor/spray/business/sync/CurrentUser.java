package com.syrenor.spray.business.sync;

import android.content.Context;

import com.syrenor.spray.SafeAction;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.api.parse.transformers.UserTransformer;
import com.syrenor.spray.sqlite.DatabaseHelper;
import com.syrenor.spray.sqlite.daos.UserDao;
import com.syrenor.spray.sqlite.models.User;
import com.google.inject.Inject;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import rx.Observable;

public class CurrentUser {
    private UserDao userDao;

    @Inject
    public CurrentUser(UserDao userDao) {
        this.userDao = userDao;
    }

    public void fetch() {
        UserParse.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                UserParse userParse = (UserParse) object;
                userDao.findByServerId(userParse.getObjectId()).map(loaded -> {
                    User user = new UserTransformer().toModel(userParse);
                    if(loaded!= null){
                        // Reusing the local row id lets the save update the existing user instead
                        // of adding a second row.
                        user.setId(loaded.getId());
                    }
                    userDao.save(user);
                    return user;
                });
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
     * Ends the Parse session and deletes the entire local database.
     */
    public void logout(Context context) {
        ParseUser.logOut();
        DatabaseHelper.deleteDatabase(context);
    }
}
