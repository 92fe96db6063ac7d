/*
 * Base for persisted models: it holds the row id, creation and update timestamps, and a stub flag.
 * Stub objects carry only an id, so the timestamp accessors and subclass accessors call failIfStub
 * and throw on them. Subclasses supply their metadata, and setId uses it to rebind the collection
 * relationships to the new id.
 */
package com.syrenor.spray.sqlite.models;

import java.util.Date;

public abstract class Model<M extends Model<M>> {

    /**
     * Defaults to -1 until setId runs, so unsaved objects of one class share this id.
     */
    private long id = -1;
    private Date createdAt;
    private Date updatedAt;
    
    public static final String ALL_COLUMNS[] = new String[]{"ID"};

    /**
     * A stub is an object that has an id but no loaded fields; getId and setId still work on it.
     */
    private boolean stub = false;
    
    public boolean isDatabaseStub() {
        return stub;
    }
    
    public void setDatabaseStub(boolean isStub) {
        stub = isStub;
    }
    
    /**
     * Throws IllegalStateException naming the class and id, for example "... with id 3 is a stub".
     */
    protected void failIfStub() {
        if (stub)
            throw new IllegalStateException("object " + this.getClass().getCanonicalName() + " with id " + getId() + " is a stub");
    }
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
        // Must follow the assignment so that the relationship factories built here read the new
        // id.
        getMetadata().relationshipDefinition().define(new ModelRelationships(this));
    }
    
    public Date getCreatedAt() {
        failIfStub();
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        failIfStub();
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        failIfStub();
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        failIfStub();
        this.updatedAt = updatedAt;
    }
    
    public abstract ModelMetadata<M> getMetadata();
    
    /**
     * verifies identity; returns true for the same Java object 
     * as well as for equivalent Java objects with the same model type and id
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Model model = (Model) o;
        // Two instances of one class, both with id -1, are equal under this check.
        if (id != model.id) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the id, so id 42 gives the same hash for every instance.
        return Long.valueOf(id).hashCode();
    }

}
