/*
 * Saves model graphs to SQLite through a BriteDatabase, inserting or updating each model and
 * recursing into its related models. The public entry points open one transaction, and the private
 * recursion shares a per-table cache that maps server IDs to local IDs, so a synced model already
 * stored, or saved earlier in the same batch, is updated instead of inserted again. For each
 * model, in-memory has-many lists are saved and stale child rows are deleted, unsaved belongs-to
 * parents are saved, and has-many relations are replaced by lazy selects. The row itself is then
 * rewritten from the model. Join models take a separate path that matches rows by their two key
 * columns.
 */
package com.syrenor.spray.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Looper;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.syrenor.spray.sqlite.models.ManyToManyModel;
import com.syrenor.spray.sqlite.models.Model;
import com.syrenor.spray.sqlite.models.ModelMetadata;
import com.syrenor.spray.sqlite.models.Relationships;
import com.syrenor.spray.sqlite.models.SprayUser;
import com.syrenor.spray.sqlite.models.SyncedModel;
import com.syrenor.spray.util.SprayApp;
import com.syrenor.spray.util.SprayAssertions;
import com.google.inject.Inject;
import com.squareup.sqlbrite.BriteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ModelWriter {

  private BriteDatabase db;
  
  @Inject
  public ModelWriter(BriteDatabase db) {
    this.db = db;
  }

  /**
   * Returns the local IDs in the same order as the input. An empty list returns at once without
   * opening a transaction. The transaction is marked successful only if every save finishes, so
   * any exception in the recursion (such as an update that does not hit exactly one row) makes
   * t.end() roll back the whole batch.
   */
  public <T extends Model<T>> List<Long> saveModels(List<T> models) {
    SprayAssertions.assertInDebug(SprayApp.allowDbOperationsOnUIThread || Looper.myLooper() != Looper.getMainLooper(), 
        "Database operations should never run on the main thread");
    if (models.size() == 0) {
      return Collections.emptyList();
    } else {
      BriteDatabase.Transaction t = db.newTransaction();
      try {
        // A fresh cache per call: table name to (server ID to local ID), filled lazily and shared
        // by every nested save in this transaction.
        List<Long> ids = saveModels(models, new HashMap<String, Map<String, Long>>());
        t.markSuccessful();
        return ids;
      } finally {
        t.end();
      }      
    }
  }
  
  public <T extends Model<T>> List<Long> saveModels(T... models) {
    return saveModels(Arrays.asList(models));
  }

  /**
   * Null or empty input yields an empty list; otherwise each model is saved in turn with the
   * shared cache.
   */
  private <T extends Model<T>> List<Long> saveModels(List<T> models, Map<String, Map<String, Long>> presentServerIds) {
    return models != null && models.size() != 0 ? Stream.of(models).map(m -> saveModel(m, presentServerIds)).collect(Collectors.toList()) : Collections.emptyList();
  }
  
  /**
   * Remembers one in-memory has-many list together with the child column that points back at the
   * owner and the child's metadata, so the children can be saved and pruned after the owner has an
   * ID.
   */
  private class HasManyData<T extends Model<T>> {
    private HasManyList<T> list;
    private String foreignColumn;
    private ModelMetadata<T> metadata;
    
    public HasManyData(HasManyList<T> list, String foreignColumn, ModelMetadata<T> metadata) {

      this.list = list;
      this.foreignColumn = foreignColumn;
      this.metadata = metadata;
    }
    
    public HasManyList<T> getList() {
      return list;
    }
    
    public String getForeignColumn() {
      return foreignColumn;
    }
    
    public ModelMetadata<T> getMetadata() {
      return metadata;
    }
  }
  
  /**
   * Join-row save: unsaved belongs-to parents are saved before the insert so their IDs exist. If
   * the insert throws SQLiteException, the existing row is found by its two key columns and its ID
   * reused. Children are then saved and pruned, and the row is rewritten by its key columns rather
   * than its ID.
   */
  private <T extends ManyToManyModel<T>> long saveManyToManyModel(T model, Map<String, Map<String, Long>> presentServerIds) {
    if (model.isDatabaseStub()) {
      throw new IllegalArgumentException("You're trying to save a stub: " + model.getClass().getCanonicalName());
    }
    ModelMetadata.RelationshipDefinition<T> relationshipDefinition = model.getMetadata().relationshipDefinition();
    final List<HasManyData<? extends Model<?>>> hasManyLists = new ArrayList<>();
    relationshipDefinition.define(new Relationships<T>() {

      @Override
      public <T1 extends Model<T1>> void hasMany(String foreignColumn,
          ModelMetadata<T1> metadata, Getter<HasMany<T1>, T> getter,
          Setter<HasMany<T1>, T> setter) {
        HasMany<T1> hasMany = getter.get(model);
        // Only in-memory HasManyList values are collected; any other HasMany value is left
        // unsaved.
        if (hasMany instanceof HasManyList) {
          HasManyList<T1> hasManyList = (HasManyList<T1>)hasMany;
          hasManyLists.add(new HasManyData(hasManyList, foreignColumn, metadata));
        }
      }

      @Override
      public <T1 extends Model<T1>, H extends Model<H>> void hasManyThrough(
          String throughMyColumn, String throughOtherColumn,
          ModelMetadata<T1> throughMetadata, ModelMetadata<H> metadata,
          Setter<SelectFactory<H>, T> setter) {
      }

      @Override
      public <T1 extends Model<T1>> void belongsTo(String name, String column,
          ModelMetadata<T1> metadata, Getter<T1, T> getter, Setter<T1, T> setter) {
      }

      @Override
      public <T1 extends Model<T1>> void polymorphicBelongsTo(String name,
          String column, String typeColumn,
          Getter<T1, T> getter, Setter<T1, T> setter,
          ModelMetadata<? extends T1>... possibleMetadatas) {
      }
    });
    // This second pass runs before createItem below, unlike in saveModel, where it runs after the
    // insert and the children.
    relationshipDefinition.define(new Relationships() {

      @Override
      public void hasManyThrough(String throughMyColumn, String throughOtherColumn,
          ModelMetadata throughMetadata, ModelMetadata metadata, Setter setter) {
      }

      private void saveBelongsTo(String column, ModelMetadata metadata, Getter getter, Setter setter) {
        Model belongsToModel = (Model)getter.get(model);
        // A parent is saved only if it is present, not a stub and still unsaved (ID -1); parents
        // that already have an ID are not rewritten.
        if (belongsToModel != null 
            && !belongsToModel.isDatabaseStub()
            && belongsToModel.getId() == -1) {
          saveModel(belongsToModel, presentServerIds);
        }
      }

      @Override
      public void belongsTo(String name, String column, ModelMetadata metadata, Getter getter,
          Setter setter) {
        saveBelongsTo(column, metadata, getter, setter);
      }

      @Override
      public void polymorphicBelongsTo(String name, String column, String typeColumn, Getter getter,
          Setter setter, ModelMetadata... possibleMetadatas) {
          if (getter.get(model) != null) {
            // The metadata comes from the referenced object's own runtime type, not from the list
            // of possible metadatas.
            ModelMetadata m = ((Model)getter.get(model)).getMetadata();
            saveBelongsTo(column, m, getter, setter);
          }
      }
      
      @Override
      public void hasMany(String foreignColumn, ModelMetadata metadata, Getter getter, Setter setter) {
        // The lambda reads model.getId() each time the select is built, so the query uses the ID
        // the model holds at that moment.
        SelectFactory factory = new SelectFactory(() -> {
          return new Select(metadata, metadata.selectAliases(), foreignColumn + " = ?", String.valueOf(model.getId()));
        });
        setter.set(model, factory);
      }
      
    });
    try {
      createItem(model);
    } catch (SQLiteException e) {
      // The caught exception is swallowed; from here on the model carries the ID of the row
      // already stored for this key pair.
      long id = findIdForManyToMany(model);
      model.setId(id);
    }
    for (HasManyData<? extends Model<?>> hasManyList : hasManyLists) {
      HashSet<String> savedManyToMany = new HashSet<>();
      for (Model related : hasManyList.getList()) {
        if (!related.isDatabaseStub()) {
          savedManyToMany.add(String.valueOf(saveModel(related, presentServerIds)));
        }
      }
      removeHasMany(hasManyList.getForeignColumn(), hasManyList.getMetadata(), model.getId(), savedManyToMany);
    }
    updateManyToManyItem(model);
    return model.getId();
  }

  final <T extends Model<T>> long saveModel(T model, Map<String, Map<String, Long>> presentServerIds) {
    if (model.isDatabaseStub()) {
      throw new IllegalArgumentException("You're trying to save a stub: " + model.getClass().getCanonicalName());
    }
    String table = model.getMetadata().table();
    // Join models leave here and never reach the server-ID cache below.
    if (model instanceof ManyToManyModel) {
      ManyToManyModel<?> m = (ManyToManyModel<?>)model;
      return saveManyToManyModel((ManyToManyModel)m, presentServerIds);
    }
    boolean updating;
    // An ID of -1 marks a model not yet stored; any other ID makes this an update.
    if (model.getId() != -1) {
      updating = true;
    } else {
      updating = false;
    }
    ModelMetadata.RelationshipDefinition<T> relationshipDefinition = model.getMetadata().relationshipDefinition();
    final List<HasManyData<? extends Model<?>>> hasManyLists = new ArrayList<>();
    relationshipDefinition.define(new Relationships<T>() {

      @Override
      public <T1 extends Model<T1>> void hasMany(String foreignColumn,
          ModelMetadata<T1> metadata, Getter<HasMany<T1>, T> getter,
          Setter<HasMany<T1>, T> setter) {
        HasMany<T1> hasMany = getter.get(model);
        if (hasMany instanceof HasManyList) {
          HasManyList<T1> hasManyList = (HasManyList<T1>)hasMany;
          hasManyLists.add(new HasManyData(hasManyList, foreignColumn, metadata));
        }
      }

      @Override
      public <T1 extends Model<T1>, H extends Model<H>> void hasManyThrough(
          String throughMyColumn, String throughOtherColumn,
          ModelMetadata<T1> throughMetadata, ModelMetadata<H> metadata,
          Setter<SelectFactory<H>, T> setter) {
      }

      @Override
      public <T1 extends Model<T1>> void belongsTo(String name, String column,
          ModelMetadata<T1> metadata, Getter<T1, T> getter, Setter<T1, T> setter) {
      }

      @Override
      public <T1 extends Model<T1>> void polymorphicBelongsTo(String name,
          String column, String typeColumn,
          Getter<T1, T> getter, Setter<T1, T> setter,
          ModelMetadata<? extends T1>... possibleMetadatas) {
      }
    });
    String serverId = null;
    if (model instanceof SyncedModel) {
      SyncedModel<?> syncedModel = (SyncedModel<?>)model;
      serverId = syncedModel.getServerId();
    }
    // Only new synced models are checked against the cache; a model that already has a local ID
    // skips the lookup.
    if (serverId != null && !updating) {
      //ok now we've got to see if it already exists in the db
      if (!presentServerIds.containsKey(table)) {
        // Each table is read from the database at most once per transaction.
        presentServerIds.put(table, getPresentIdsFor(table));
      }
      Map<String,Long> modelPresentServerIds = presentServerIds.get(table);
      boolean syncedUpdate = modelPresentServerIds.containsKey(serverId);
      if (syncedUpdate) {
        SyncedModel<?> syncedModel = (SyncedModel<?>)model;
        updating = true;
        // Example: if the cache for this table holds "abc" -> 12 and the incoming model has server
        // ID "abc" and ID -1, it takes ID 12 and is updated instead of inserted.
        model.setId(modelPresentServerIds.get(serverId));
        //if it's partially downloaded, the related models are not saved
        if (syncedModel.isPartiallyDownloaded()) {
          // A partially downloaded model that matches a stored row returns its existing ID
          // untouched: no children, parents or column update.
          return modelPresentServerIds.get(serverId);
        }
      }
    }
    if (!updating) {
      // The insert happens before the children are saved, so removeHasMany below has a real owner
      // ID to filter on.
      long id = createItem(model);
      if (serverId != null) {
        // This table's cache entry is guaranteed here, because a non-null server ID on a new model
        // always went through the cache fill above. Recording the new ID makes a later duplicate
        // in the same batch an update.
        Map<String,Long> modelPresentServerIds = presentServerIds.get(model.getMetadata().table());
        modelPresentServerIds.put(serverId, id);
      }
    }
    for (HasManyData<?> hasManyList : hasManyLists) {
      HashSet<String> savedManyToMany = new HashSet<>();
      for (Model related : hasManyList.getList()) {
        if (related instanceof SprayUser) {
          SprayUser user = (SprayUser)related;
        }
        if (!related.isDatabaseStub()) {
          savedManyToMany.add(String.valueOf(saveModel(related, presentServerIds)));
        }
      }
      // Runs even when the list is empty or holds only stubs, in which case the delete sees an
      // empty ID list.
      removeHasMany(hasManyList.getForeignColumn(), hasManyList.getMetadata(), model.getId(), savedManyToMany);
    }
    
    // Runs after the children so the owner keeps its ID; unsaved parents are saved here, then the
    // final update rewrites the row from the model's current state.
    relationshipDefinition.define(new Relationships() {

      @Override
      public void hasManyThrough(String throughMyColumn, String throughOtherColumn,
          ModelMetadata throughMetadata, ModelMetadata metadata, Setter setter) {
      }

      private void saveBelongsTo(String column, ModelMetadata metadata, Getter getter, Setter setter) {
        Model belongsToModel = (Model)getter.get(model);
        if (belongsToModel != null 
            && !belongsToModel.isDatabaseStub()
            && belongsToModel.getId() == -1) {
          saveModel(belongsToModel, presentServerIds);
        }
      }

      @Override
      public void belongsTo(String name, String column, ModelMetadata metadata, Getter getter,
          Setter setter) {
        saveBelongsTo(column, metadata, getter, setter);
      }

      @Override
      public void polymorphicBelongsTo(String name, String column, String typeColumn, Getter getter,
          Setter setter, ModelMetadata... possibleMetadatas) {
          if (getter.get(model) != null) {
            ModelMetadata m = ((Model)getter.get(model)).getMetadata();
            saveBelongsTo(column, m, getter, setter);
          }
      }
      
      @Override
      public void hasMany(String foreignColumn, ModelMetadata metadata, Getter getter, Setter setter) {
        SelectFactory factory = new SelectFactory(() -> {
          return new Select(metadata, metadata.selectAliases(), foreignColumn + " = ?", String.valueOf(model.getId()));
        });
        setter.set(model, factory);
      }
      
    });
    // Reached for both new and existing rows; for a new row it writes again the columns just
    // inserted.
    updateItem(model);
    return model.getId();
  }
  
  /**
   * Deletes child rows that point at owner id but were not saved this time. Example: foreign
   * column "OWNER_ID", id 7, ids {3, 5} deletes rows where OWNER_ID = '7' and ID not in (3,5).
   */
  private void removeHasMany(String foreignColumn, ModelMetadata metadata, long id, Set<String> ids) {
    String idsString = StringUtils.join(ids, ",");
    db.delete(metadata.table(), foreignColumn + " = ? and ID not in (" + idsString + ")", String.valueOf(id));
  }
  
  protected <T extends Model<T>> void updateItem(T item) { 
    if (!item.isDatabaseStub()) {
      // Matches by the local ID; stubs are skipped.
      int updatedRows = db.update(item.getMetadata().table(), item.getMetadata().writeMapper().toContentValues(item), "ID = ?", String.valueOf(item.getId()));
      // Zero rows (an ID with no row) or several rows both throw, which aborts the enclosing
      // transaction.
      if (updatedRows != 1) {
        throw new RuntimeException("Number of updated rows was not equal to 1 : " + updatedRows);
      }
    }
  }
  
  private <T extends ManyToManyModel<T>> long findIdForManyToMany(T model) {
    // Looks up the join row by its first and second key IDs and reads the ID column of the first
    // row returned.
    Cursor c = db.query("select ID from " + model.getMetadata().table() 
        + " where " + model.getMetadata().getFirstManyToManyColumn() + " = ? and " 
        + model.getMetadata().getSecondManyToManyColumn() + " = ?", 
        String.valueOf(model.getKey().getFirstId()),
        String.valueOf(model.getKey().getSecondId()));
    try {
      c.moveToNext();
      return c.getLong(0);
    } finally {
      // The cursor is closed even if reading throws.
      c.close();
    }
  }
  
  protected <T extends ManyToManyModel<T>> void updateManyToManyItem(T item) { 
    if (!item.isDatabaseStub()) {
      // The row is matched by the two key columns from getKey(), so it is found whichever way the
      // ID was obtained.
      int updatedRows = db.update(item.getMetadata().table(), item.getMetadata().writeMapper().toContentValues(item),
          item.getMetadata().getFirstManyToManyColumn() + " = ? and " + item.getMetadata().getSecondManyToManyColumn() + " = ?", 
          String.valueOf(item.getKey().getFirstId()),
          String.valueOf(item.getKey().getSecondId()));
      if (updatedRows != 1) {
        throw new RuntimeException("Number of updated rows was not equal to 1 : " + updatedRows);
      }
    }
  }
  
  protected <T extends Model<T>> long createItem(T item) {
    // The ID returned by the insert is stored on the model before returning, which later saves
    // rely on for foreign keys and pruning.
    long newId = db.insert(item.getMetadata().table(), item.getMetadata().writeMapper().toContentValues(item));
    item.setId(newId);
    return newId;
  }
  
  /**
   * Builds a server ID to local ID map for every row of the table; an empty table gives an empty
   * map. Duplicate server IDs keep the last row read.
   */
  private Map<String,Long> getPresentIdsFor(String table) {
    Cursor cursor = db.query("select SERVER_ID, ID from " + table);
    Map<String,Long> serverIds = new HashMap<>();
    int serverIdIndex = -1;
    int idIndex = -1;
    try {
      while (cursor.moveToNext()) {
        // Column indexes are looked up once, on the first row, and reused for the rest.
        if (serverIdIndex == -1) {
          serverIdIndex = cursor.getColumnIndex("SERVER_ID");
          idIndex = cursor.getColumnIndex("ID");
        }
        String serverId = cursor.getString(serverIdIndex);
        long id = cursor.getLong(idIndex);
        serverIds.put(serverId, id);
      }
    } finally {
      cursor.close();
    }
    return serverIds;
  }
}
