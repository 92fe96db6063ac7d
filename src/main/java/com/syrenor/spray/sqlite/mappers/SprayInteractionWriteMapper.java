/*
 * Turns a SprayInteraction into ContentValues with the same five column names its read mapper
 * expects, while WriteMapper.toContentValues adds the ID and any relationship keys around this
 * hook.
 */
package com.syrenor.spray.sqlite.mappers;

import android.content.ContentValues;

import com.syrenor.spray.sqlite.models.SprayInteraction;

public class SprayInteractionWriteMapper extends WriteMapper<SprayInteraction>
{
	@Override
	protected void write(SprayInteraction sprayInteraction, ContentValues result) {
		result.put("FIRST_OPEN", sprayInteraction.getFirstOpen());
		result.put("SECOND_OPEN", sprayInteraction.getSecondOpen());
		result.put("LIKED", sprayInteraction.isLiked());
		result.put("DELETED", sprayInteraction.isDeleted());
		result.put("INTERACTED", sprayInteraction.isInteracted());
	}
}
