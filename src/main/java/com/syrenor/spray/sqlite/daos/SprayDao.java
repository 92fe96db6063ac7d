/*
 * Reads and writes Spray rows through the synced base DAO. Query methods build a Select that
 * includes the sender, creator, location, spray message and last messages. They then pass it to
 * the inherited fromSelect or fromSelectSingleResult, whose streams re-emit only when server
 * update times change. Every save path first checks which incoming sprays are already stored by
 * server id, then stamps the new ones with a received time before the model writer persists them.
 */
package com.syrenor.spray.sqlite.daos;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.syrenor.spray.sqlite.HasMany;
import com.syrenor.spray.sqlite.ModelWriter;
import com.syrenor.spray.sqlite.Select;
import com.syrenor.spray.sqlite.SelectFactory;
import com.syrenor.spray.sqlite.models.ModelMetadata;
import com.syrenor.spray.sqlite.models.Spray;
import com.syrenor.spray.sqlite.models.SprayInteractionMetadata;
import com.syrenor.spray.sqlite.models.SprayMetadata;
import com.syrenor.spray.sqlite.models.User;
import com.google.inject.Inject;
import com.squareup.sqlbrite.BriteDatabase;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import rx.Observable;

public class SprayDao extends SyncedDao<Spray> {

    @Inject
    public SprayDao(BriteDatabase db, ModelWriter modelWriter) {
        super(new SprayMetadata(), db, modelWriter);
    }

    /**
     * Streams the user's sprays, newest received first, limit rows from offset on. Throws
     * IllegalArgumentException when the user's sprays relation is not a SelectFactory.
     */
    public Observable<List<Spray>> forUser(User user, int offset, int limit, long removeBeforeMs) {

        // The query is built on the relation's own Select, so the relation must be a
        // SelectFactory; any other HasMany implementation reaches the exception below.
        HasMany<Spray> sprayHasMany = user.getSprays();

        if (sprayHasMany instanceof SelectFactory) {
            SprayInteractionMetadata sprayInteractionMetadata = new SprayInteractionMetadata();

            long now = Calendar.getInstance().getTimeInMillis();
            String firstOpen = sprayInteractionMetadata.columnAlias("FIRST_OPEN");
            String secondOpen = sprayInteractionMetadata.columnAlias("SECOND_OPEN");
            String serverCreatedAt = metadata.columnAlias("SERVER_CREATED_AT");

            String firstOpenIsntExpiredYet = serverCreatedAt + " + 86400000";
            String secondOpenIsntExpiredYet = secondOpen + " + 3600000";

            // Left-joins each spray to its interaction row and keeps the spray if any of these
            // hold: no interaction row exists, it is liked or interacted with, the user sent it,
            // or it is not marked deleted. For example, a spray from another sender whose
            // interaction row has DELETED 1, LIKED 0 and INTERACTED 0 is left out. The user id
            // binds the single placeholder.
            Select<Spray> select = ((SelectFactory<Spray>) sprayHasMany).get()
                    .field(new SprayInteractionMetadata().selectAliasesAsString())
                    .include("sender")
                    .include("creator")
                    .include("location")
                    .include("last_message")
                    .include("last_message", "sender")
                    .include("last_message2")
                    .include("last_message2", "sender")
                    .include("spray_message")
                    .join("left join spray_interactions on " + metadata.columnAlias("ID") + " = " + new SprayInteractionMetadata().columnAlias("SPRAY_ID"), "spray_interactions")
                    .where(" (" +
                            sprayInteractionMetadata.columnAlias("ID") + " IS NULL OR " +
                            sprayInteractionMetadata.columnAlias("LIKED") + " = 1 OR " +
                            sprayInteractionMetadata.columnAlias("INTERACTED") + " = 1 OR " +
                            metadata.columnAlias("SENDER_ID") + " = ? OR " +
                            " ( " +
                                sprayInteractionMetadata.columnAlias("DELETED") + " = 0" +
                            " )" +
                            " )", String.valueOf(user.getId()))
                    .order(ModelMetadata.columnAlias(new SprayMetadata().table(), "RECEIVED_AT DESC "))
                    .limit(limit)
                    .offset(offset);

            return fromSelect(select);
        } else {
            throw new IllegalArgumentException("getSprays() is not a relation");
        }

    }

    public Observable<Spray> load(long sprayId) {
        // Looks the spray up by its local ID, not its server id. Unlike the list queries, it does
        // not include the senders of the last messages.
        Select<Spray> select = new Select<>(metadata, metadata.selectAliases())
                .include("sender")
                .include("creator")
                .include("location")
                .include("spray_message")
                .include("last_message")
                .include("last_message2")
                .where("sprays.ID = ?", String.valueOf(sprayId));
        return fromSelectSingleResult(select);
    }

    /**
     * Lists sprays the user sent, skipping any with IS_HIDDEN_IN_PROFILE set, limit rows from
     * offset on.
     */
    public Observable<List<Spray>> loadUserSprays(User user, int offset, int limit) {
        // Filters only on the stored SENDER_ID and IS_HIDDEN_IN_PROFILE columns with no
        // interaction join, so the user's deletes and likes do not change this list.
        Select<Spray> select = new Select<>(metadata)
                .include("sender")
                .include("creator")
                .include("location")
                .include("last_message")
                .include("last_message", "sender")
                .include("last_message2")
                .include("last_message2", "sender")
                .include("spray_message")
                .where("sprays.SENDER_ID = ?", String.valueOf(user.getId()))
                .where("sprays.IS_HIDDEN_IN_PROFILE = ?", "0")
                .limit(limit)
                .offset(offset);
        return fromSelect(select);
    }

    @Override
    public List<Long> save(Spray... models) {
        // The array is wrapped as a list to share updateModelsIfNeeded with the list overload.
        // That check has to run before saveModels, or every spray in the batch would already be
        // found as stored.
        List<Spray> sprays = Arrays.asList(models);
        updateModelsIfNeeded(sprays);
        return modelWriter.saveModels(models);
    }

    @Override
    public List<Long> save(List<Spray> models) {
        updateModelsIfNeeded(models);
        return modelWriter.saveModels(models);
    }

    @Override
    public Observable<List<Long>> saveInBackground(final Spray... models) {
        // The stored-row lookup blocks, so here it runs inside inBackground together with the
        // write.
        return inBackground(() -> {
            List<Spray> sprays = Arrays.asList(models);
            updateModelsIfNeeded(sprays);
            return modelWriter.saveModels(models);
        });
    }

    @Override
    public Observable<List<Long>> saveInBackground(final List<Spray> models) {
        return inBackground(() -> {
            updateModelsIfNeeded(models);
            return modelWriter.saveModels(models);
        });
    }

    /**
     * A spray whose server id is not yet in the table gets receivedAt set to its serverUpdatedAt;
     * a stored spray keeps whatever receivedAt the model carries. For example, with a batch of
     * server ids a and b where only a is stored, only b is changed.
     */
    private void updateModelsIfNeeded(List<Spray> models) {
        List<String> modelIds = Stream.of(models).map(Spray::getServerId).collect(Collectors.toList());
        // toBlocking().first() waits on the calling thread for the first query result.
        List<Spray> savedModels = findInStrings("SERVER_ID", modelIds).toBlocking().first();

        for (Spray model : models) {
            if (!Stream.of(savedModels).anyMatch(saved -> saved.getServerId().equals(model.getServerId()))) {
                model.setReceivedAt(model.getServerUpdatedAt());
            }
        }
    }
}
