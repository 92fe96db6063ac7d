/*
 * Base for writing server-synced models, using the same server column names SyncedReadMapper
 * reads.
 */
package com.syrenor.spray.sqlite.mappers;

import android.content.ContentValues;

import com.syrenor.spray.sqlite.models.SyncedModel;

public abstract class SyncedWriteMapper<S extends SyncedModel<S>> extends WriteMapper<S>
{
	@Override
	public final void write(S model, ContentValues result)
	{
		result.put("SERVER_ID", model.getServerId());
		result.put("SERVER_PARTIALLY_DOWNLOADED", model.isPartiallyDownloaded());

		// A partially downloaded model writes only SERVER_ID and the flag, skipping its timestamps
		// and every subclass column, so a partial User puts no DISPLAY_NAME and an update leaves
		// those columns as they were.
		if (model.isPartiallyDownloaded() == false)
		{
			if (model.getServerCreatedAt() != null) result.put("SERVER_CREATED_AT", model.getServerCreatedAt().getTime());
			if (model.getServerUpdatedAt() != null) result.put("SERVER_UPDATED_AT", model.getServerUpdatedAt().getTime());

			writeSyncedModel(model, result);
		}
	}

	public abstract void writeSyncedModel(S model, ContentValues result);
}
