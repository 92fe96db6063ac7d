/*
 * Converts a model into ContentValues in three ordered steps: the ID when one has been assigned,
 * the subclass write hook, then foreign keys derived from the model's relationship definition.
 * Because relationship keys are put last, they replace any value the hook wrote under the same
 * column name.
 */
package com.syrenor.spray.sqlite.mappers;

import android.content.ContentValues;

import com.syrenor.spray.sqlite.HasMany;
import com.syrenor.spray.sqlite.SelectFactory;
import com.syrenor.spray.sqlite.models.Model;
import com.syrenor.spray.sqlite.models.ModelMetadata;
import com.syrenor.spray.sqlite.models.Relationships;

public abstract class WriteMapper<M extends Model<M>>
{
	public final ContentValues toContentValues(final M model)
	{
		final ContentValues result = new ContentValues();

		// -1 marks a model that has no ID yet
		if (model.getId() != -1L)
		{
			result.put("ID", model.getId());
		}

		write(model, result);

		// The anonymous Relationships visitor writes keys only for belongs-to and polymorphic
		// belongs-to relations; hasMany and hasManyThrough put nothing.
		model.getMetadata().relationshipDefinition().define(new Relationships<M>()
		{
			@Override
			public <T extends Model<T>, H extends Model<H>> void hasManyThrough(String throughMyColumn, String throughOtherColumn, ModelMetadata<T> throughMetadata, ModelMetadata<H> hasManyMetadata, Setter<SelectFactory<H>, M> setter)
			{
			}

			@Override
			public <T extends Model<T>> void belongsTo(String name, String key, ModelMetadata<T> metadata, Getter<T, M> getter, Setter<T, M> setter)
			{
				// A null child leaves the key out; otherwise its id goes in, so a child with id 7
				// under key USER_ID gives USER_ID=7.
				final T child = getter.get(model);
				if (child != null)
				{
					result.put(key, child.getId());
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public <T extends Model<T>> void polymorphicBelongsTo(String name, String relationKey, String typeKey, Getter<T, M> getter, Setter<T, M> setter, ModelMetadata<? extends T>... metadata)
			{
				T relation = getter.get(model);

				if (relation != null)
				{
					result.put(relationKey, relation.getId());
					result.put(typeKey, writePolymorphicType(relation));
				}
			}

			@Override
			public <T extends Model<T>> void hasMany(String foreignColumn, ModelMetadata<T> metadata, Getter<HasMany<T>, M> hasManyGetter, Setter<HasMany<T>, M> hasManySetter)
			{
			}
		});

		return result;
	}

	/**
	 * The type stored for a polymorphic relation is the related model's table name; subclasses may
	 * override this to store another label.
	 */
	protected String writePolymorphicType(Model<?> model)
	{
		return model.getMetadata().table();
	}

	protected abstract void write(M model, ContentValues result);
}
