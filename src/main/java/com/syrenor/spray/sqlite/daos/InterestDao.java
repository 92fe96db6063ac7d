/*
 * Reads interests for users. It offers a paged, name-grouped list of one user's interests, built
 * from that user's interest relation. It also gives the interests two users share, using the
 * inherited intersect query over user_interests joined to interests.
 */
package com.syrenor.spray.sqlite.daos;

import com.syrenor.spray.sqlite.HasMany;
import com.syrenor.spray.sqlite.ModelWriter;
import com.syrenor.spray.sqlite.Select;
import com.syrenor.spray.sqlite.SelectFactory;
import com.syrenor.spray.sqlite.models.Interest;
import com.syrenor.spray.sqlite.models.InterestMetadata;
import com.syrenor.spray.sqlite.models.User;
import com.google.inject.Inject;
import com.squareup.sqlbrite.BriteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class InterestDao extends SyncedDao<Interest> {
    @Inject
    public InterestDao(BriteDatabase db, ModelWriter modelWriter) {
        super(new InterestMetadata(), db, modelWriter);
    }

    /**
     * Throws IllegalArgumentException unless user.getInterest() is a SelectFactory, because paging
     * needs a Select to add grouping and a limit to.
     */
    public Observable<List<Interest>> loadUserInterests(User user, int offset, int limit) {
        HasMany<Interest> interestHasMany = user.getInterest();
        if (!(interestHasMany instanceof SelectFactory)) {
            throw new IllegalArgumentException("getInterest() is not a relation");
        }

        // Grouping by the name alias returns one row per interest name; the first offset rows are skipped and the rest capped at the limit.
        Select<Interest> query = ((SelectFactory<Interest>) interestHasMany)
                .get()
                .groupBy(metadata.columnAlias("NAME"))
                .limit(offset + limit);

        // SQL only caps the row count, so the offset is applied here. With offset 20 and limit 10,
        // up to 30 rows are fetched and rows from index 20 on are kept. Math.min turns an offset
        // past the end into an empty list, and the copy detaches the result from the fetched list.
        return fromSelect(query).map(new Func1<List<Interest>, List<Interest>>() {
            @Override
            public List<Interest> call(List<Interest> interests) {
                return new ArrayList<>(interests.subList(Math.min(offset, interests.size()), interests.size()));
            }
        });
    }

    public Observable<List<Interest>> loadCommonInterests(User user1, User user2, int limit) {
        return loadCommonInterestOfUsers(
                Arrays.asList(user1, user2),
                limit,
                "user_interests",
                "USER_ID",
                "INTEREST_ID",
                "interests",
                "ID"
        );
    }
}
