/*
 * Fills a SprayInteraction from one cursor row, copying the two open timestamps as longs and the
 * liked, deleted and interacted flags as booleans.
 */
package com.syrenor.spray.sqlite.mappers;

import android.database.Cursor;

import com.syrenor.spray.sqlite.models.SprayInteraction;
import com.syrenor.spray.sqlite.models.SprayInteractionMetadata;

public class SprayInteractionReadMapper extends ReadMapper<SprayInteraction>
{
	public SprayInteractionReadMapper(String prefix) {
		super(prefix, new SprayInteractionMetadata());
	}

	@Override
	protected void read(SprayInteraction sprayInteraction, Cursor cursor) {
		// FIRST_OPEN and SECOND_OPEN stay raw longs here rather than dates, matching the long
		// values the write mapper stores.
		sprayInteraction.setFirstOpen(readLong(cursor, "FIRST_OPEN"));
		sprayInteraction.setSecondOpen(readLong(cursor, "SECOND_OPEN"));
		sprayInteraction.setLiked(readBoolean(cursor, "LIKED"));
		sprayInteraction.setDeleted(readBoolean(cursor, "DELETED"));
		sprayInteraction.setInteracted(readBoolean(cursor, "INTERACTED"));
	}
}
