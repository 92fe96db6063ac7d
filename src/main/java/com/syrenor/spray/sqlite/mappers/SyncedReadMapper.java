/*
 * Base for reading server-synced models: the final read step fills the shared server id,
 * partial-download flag and server timestamps, then hands the same row to readSyncedModel for the
 * model-specific columns.
 */
package com.syrenor.spray.sqlite.mappers;

import android.database.Cursor;

import com.syrenor.spray.realm.models.Attachment;
import com.syrenor.spray.sqlite.models.ModelMetadata;
import com.syrenor.spray.sqlite.models.SyncedModel;

public abstract class SyncedReadMapper<S extends SyncedModel<S>> extends ReadMapper<S>
{
	public SyncedReadMapper(String prefix, ModelMetadata<S> metadata)
	{
		super(prefix, metadata);
	}

	@Override
	public final void read(S model, Cursor cursor)
	{
		model.setServerId(readString(cursor, "SERVER_ID"));
		model.setPartiallyDownloaded(readBoolean(cursor, "SERVER_PARTIALLY_DOWNLOADED"));

		model.setServerCreatedAt(readDate(cursor, "SERVER_CREATED_AT"));
		model.setServerUpdatedAt(readDate(cursor, "SERVER_UPDATED_AT"));

		readSyncedModel(model, cursor);
	}

	public abstract void readSyncedModel(S model, Cursor cursor);

	/**
	 * Wraps a stored URL in a new Attachment with only its url set; a null URL yields null, not an
	 * empty attachment.
	 */
	protected Attachment getAttachmentFromUrl(String url)
	{
		Attachment attachment = null;

		if (url != null)
		{
			attachment = new Attachment();
			attachment.setUrl(url);
		}

		return attachment;
	}
}
