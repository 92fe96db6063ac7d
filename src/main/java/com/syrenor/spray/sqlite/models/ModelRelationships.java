/*
 * Binds a model's collection relationships to its id: each hasMany or hasManyThrough entry becomes
 * a SelectFactory that the entry's setter stores on the model. Model.setId passes an instance to
 * the metadata's relationship definition, which calls these methods once per declared
 * relationship.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.Select;
import com.syrenor.spray.sqlite.SelectFactory;

class ModelRelationships implements Relationships {
    final Model model;

    ModelRelationships(Model model) {
        this.model = model;
    }

    @Override
    public void hasMany(String foreignColumn, final ModelMetadata metadata, Getter getter, Setter setter) {
        // The lambda calls model.getId() each time it runs, not when the factory is built; with
        // foreignColumn "SPRAY_ID" and id 7 the filter is "SPRAY_ID = ?" bound to "7".
        SelectFactory selectFactory = new SelectFactory(() -> new Select(metadata, metadata.selectAliases(), foreignColumn + " = ?", String.valueOf(model.getId())));
        setter.set(model, selectFactory);
    }

    @Override
    public void hasManyThrough(String throughMyColumn, String throughOtherColumn, ModelMetadata throughMetadata, ModelMetadata hasManyMetadata, Setter setter) {
        SelectFactory selectFactory = new SelectFactory(() -> {
            // Compares underscore aliases from columnAlias, e.g. table "T", columns "O" and "ID"
            // on target "U" give "join T on T_O = U_ID".
            String join = "join " + throughMetadata.table() + " on " + throughMetadata.columnAlias(throughOtherColumn) + " = " + hasManyMetadata.columnAlias("ID");
            // The two through-table fields are selected so that their aliases exist for the join
            // and the where clause.
            return new Select(hasManyMetadata, hasManyMetadata.selectAliases())
                    .field(throughMetadata.selectAlias(throughMyColumn))
                    .field(throughMetadata.selectAlias(throughOtherColumn)).join(join, throughMetadata.table())
                    .where(throughMetadata.columnAlias(throughMyColumn) + " = ?", String.valueOf(model.getId()));
        });
        setter.set(model, selectFactory);
    }

    @Override
    public void belongsTo(String name, String column, ModelMetadata metadata, Getter getter, Setter setter) {

    }

    @Override
    public void polymorphicBelongsTo(String name, String column, String typeColumn, Getter getter, Setter setter, ModelMetadata... metadata) {

    }
}
