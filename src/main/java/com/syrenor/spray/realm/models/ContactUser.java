package com.syrenor.spray.realm.models;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.util.ArrayList;

/**
 * A contact of the device. Only id (the numeric contact id as a string) is stored; the other
 * fields live on the instance only.
 */
public class ContactUser extends RealmObject {
    private String id;
    @Ignore
    private String name;
    @Ignore
    private String photoPath;
    @Ignore
    private ArrayList<String> phoneNumbers = new ArrayList<>();
    @Ignore
    private boolean send;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public ArrayList<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public boolean isSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }
}
