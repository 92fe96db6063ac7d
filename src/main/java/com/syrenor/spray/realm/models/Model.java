/*
 * Base for plain model objects. Two instances of the same class compare and hash by id alone.
 * Subclasses guard their accessors with failIfStub, which throws when the object is only a stub.
 */
package com.syrenor.spray.realm.models;

public class Model {
    private String id;
    private boolean stub = false;
    public boolean isStub(){
        return stub;
    }
    protected void failIfStub(){
        if(stub){
            throw new IllegalStateException("object "+getClass().getCanonicalName()+" with id "+getId()+" is a stub");
        }
    }
    public String getId() {
        return id;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Model model = (Model) o;

        // Two objects with null ids are equal; a null id against a non-null id is not.
        return !(id != null ? !id.equals(model.id) : model.id != null);

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
