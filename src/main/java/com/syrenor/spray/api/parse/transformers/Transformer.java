/*
 * Base for turning Parse objects into local synced models. toModel checks isDataAvailable and
 * picks either the subclass's full conversion or its id-only conversion. Only the id-only result
 * is flagged as partially downloaded.
 */
package com.syrenor.spray.api.parse.transformers;

import com.syrenor.spray.sqlite.models.SyncedModel;
import com.parse.ParseObject;

public abstract class Transformer<M extends SyncedModel, P extends ParseObject> {

    public M toModel(P parseObject) {
        final M item;
        if (parseObject.isDataAvailable()) {
            item = toLoadedModel(parseObject);
        } else {
            item = toPartiallyDownloaded(parseObject);
            // The flag is set here so subclasses need not set it; the createFrom methods read it
            // to skip fields.
            item.setPartiallyDownloaded(true);
        }
        return item;
    }

    /**
     * Subclasses call this from toLoadedModel to copy the server id and both server timestamps.
     */
    public void handleSyncedModelFields(P parseObject, M model) {
        model.setServerId(parseObject.getObjectId());
        model.setServerCreatedAt(parseObject.getCreatedAt());
        model.setServerUpdatedAt(parseObject.getUpdatedAt());
    }

    public abstract M toLoadedModel(P parseObject);

    public abstract M toPartiallyDownloaded(P parseObject);
}
