/*
 * Holds one interest record: the synced-model base plus a page id, type, category and name, with a
 * HasMany of users that is set from outside. Each of the four scalar accessors calls failIfStub
 * before reading or writing its field, while the HasMany accessors do not.
 */
package com.syrenor.spray.sqlite.models;

import com.syrenor.spray.sqlite.HasMany;
import com.syrenor.spray.util.Utils;

public class Interest extends SyncedModel<Interest> {

    /**
     * Utils.concat joins SyncedModel's column names with these four, in that order.
     */
    public static final String[] ALL_COLUMNS = Utils.concat(SyncedModel.ALL_COLUMNS,
            new String[]{"FACEBOOK_PAGE_ID", "TYPE", "CATEGORY", "NAME"});

    private String facebookPageId;
    private String type;
    private String category;
    private String name;
    /**
     * This field has no entry in ALL_COLUMNS and is filled only through setUsersInterest.
     */
    private HasMany usersInterest;

    @Override
    public ModelMetadata<Interest> getMetadata() {
        return new InterestMetadata();
    }

    public String getFacebookPageId() {
        failIfStub();
        return facebookPageId;
    }

    public void setFacebookPageId(String facebookPageId) {
        failIfStub();
        this.facebookPageId = facebookPageId;
    }

    public String getType() {
        failIfStub();
        return type;
    }

    public void setType(String type) {
        failIfStub();
        this.type = type;
    }

    public String getCategory() {
        failIfStub();
        return category;
    }

    public void setCategory(String category) {
        failIfStub();
        this.category = category;
    }

    public String getName() {
        failIfStub();
        return name;
    }

    public void setName(String name) {
        failIfStub();
        this.name = name;
    }

    public HasMany getUsersInterest() {
        return usersInterest;
    }

    public void setUsersInterest(HasMany usersInterest) {
        this.usersInterest = usersInterest;
    }
}
