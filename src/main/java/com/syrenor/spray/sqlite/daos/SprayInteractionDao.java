/*
 * Keeps one interaction row per spray and user, holding open times and the liked, interacted and
 * deleted flags that SprayDao.forUser filters on. Each public update looks the row up with
 * findBySprayAndUser and takes only the first result. It then changes the row in the subscriber
 * and saves it back.
 */
package com.syrenor.spray.sqlite.daos;

import com.syrenor.spray.SafeAction;
import com.syrenor.spray.sqlite.ModelWriter;
import com.syrenor.spray.sqlite.Select;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.SprayInteraction;
import com.syrenor.spray.sqlite.models.SprayInteractionMetadata;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.util.OnNextSubscriber;
import com.google.inject.Inject;
import com.squareup.sqlbrite.BriteDatabase;

import rx.Observable;
import rx.schedulers.Schedulers;

public class SprayInteractionDao extends Dao<SprayInteraction> {

    @Inject
    public SprayInteractionDao(BriteDatabase db, ModelWriter modelWriter) {
        super(new SprayInteractionMetadata(), db, modelWriter);
    }

    public void addOpenTime(Spray spray, User user, long time) {
        // This lookup is subscribed on the io scheduler; the flag updates below subscribe without
        // choosing a scheduler.
        findBySprayAndUser(spray, user).first().subscribeOn(Schedulers.io()).subscribe(new OnNextSubscriber<SprayInteraction>() {
            @Override
            public void next(SprayInteraction sprayInteraction) {
                // With no stored row, the first open creates one with FIRST_OPEN set and
                // SECOND_OPEN left at its default.
                if (sprayInteraction == null) {
                    sprayInteraction = new SprayInteraction();
                    sprayInteraction.setFirstOpen(time);
                    sprayInteraction.setUser(user);
                    sprayInteraction.setSpray(spray);
                    save(sprayInteraction);
                } else {
                    boolean needsToBeSaved = false;
                    // A second open is recorded only once, and only for a time unlike both stored
                    // ones. For example, firstOpen 1000, secondOpen 0 and time 2000 stores 2000 as
                    // secondOpen; a later time 3000 then finds secondOpen nonzero and nothing is
                    // saved.
                    if (sprayInteraction.getFirstOpen() != time && sprayInteraction.getSecondOpen() != time) {
                        if (sprayInteraction.getSecondOpen() == 0) {
                            sprayInteraction.setSecondOpen(time);
                            needsToBeSaved = true;
                        }
                    }
                    if (needsToBeSaved) {
                        save(sprayInteraction);
                    }
                }
            }

            @Override
            public void error(Throwable throwable) {
                super.error(throwable);
            }
        });
    }

    public Observable<SprayInteraction> findBySprayAndUser(Spray spray, User user) {
        // Matches on the local ids of both the spray and the user.
        Select<SprayInteraction> select = new Select<>(metadata)
                .where("spray_interactions.SPRAY_ID = ?", String.valueOf(spray.getId()))
                .where("spray_interactions.USER_ID = ?", String.valueOf(user.getId()));
        return fromSelectSingleResult(select);
    }

    public void setSprayAsDeleted(Spray spray, User currentUser) {
        findBySprayAndUser(spray, currentUser).first().subscribe(new SafeAction<SprayInteraction>(sprayInteraction -> {
            // Only an existing row is updated; none is created here. Liked is cleared as well, so
            // the row no longer passes the LIKED test in SprayDao.forUser.
            if (sprayInteraction != null) {
                sprayInteraction.setLiked(false);
                sprayInteraction.setDeleted(true);
                save(sprayInteraction);
            }
        }));
    }

    public void setSprayAsLiked(Spray spray, User currentUser) {
        findBySprayAndUser(spray, currentUser).first().subscribe(new SafeAction<SprayInteraction>(sprayInteraction -> {
            if (sprayInteraction != null) {
                sprayInteraction.setLiked(true);
                save(sprayInteraction);
            }
        }));
    }

    public void setSprayAsInteracted(Spray spray, User currentUser) {
        findBySprayAndUser(spray, currentUser).first().subscribe(new SafeAction<SprayInteraction>(sprayInteraction -> {
            if (sprayInteraction != null) {
                sprayInteraction.setInteracted(true);
                save(sprayInteraction);
            }
        }));
    }

}
