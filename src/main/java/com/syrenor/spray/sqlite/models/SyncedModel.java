/*
 * Extends Model with a server id, server timestamps and a partial-download flag, plus
 * toServerRelationObject, which builds a copy of a record that carries only its identifiers.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.util.Utils;

import java.util.Date;

abstract public class SyncedModel<T extends SyncedModel<T>> extends Model<T> {
    /**
     * Hides Model.ALL_COLUMNS by appending four server column names to the inherited list; User
     * extends this array the same way.
     */
    public static final String[] ALL_COLUMNS = Utils.concat(
        Model.ALL_COLUMNS,
        new String[]{
                "SERVER_ID",
                "SERVER_PARTIALLY_DOWNLOADED",
                "SERVER_CREATED_AT",
                "SERVER_UPDATED_AT"
        }
    );

    private String serverId;
    private Date serverCreatedAt;
    private Date serverUpdatedAt;
    private boolean partiallyDownloaded;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public Date getServerCreatedAt() {
        return serverCreatedAt;
    }

    public void setServerCreatedAt(Date serverCreatedAt) {
        this.serverCreatedAt = serverCreatedAt;
    }

    public Date getServerUpdatedAt() {
        return serverUpdatedAt;
    }

    public void setServerUpdatedAt(Date serverUpdatedAt) {
        this.serverUpdatedAt = serverUpdatedAt;
    }

    public boolean isPartiallyDownloaded() {
        return partiallyDownloaded;
    }

    public void setPartiallyDownloaded(boolean partiallyDownloaded) {
        this.partiallyDownloaded = partiallyDownloaded;
    }

    /**
     * Creates a fresh instance through getMetadata().create(), copies only id and serverId, and
     * flags it partially downloaded, so every other field keeps its default; the self-bound T lets
     * setServerId be called without a cast.
     */
    public T toServerRelationObject() {
        T t = getMetadata().create();
        t.setId(this.getId());
        t.setServerId(this.getServerId());
        t.setPartiallyDownloaded(true);
        return t;
    }
}
