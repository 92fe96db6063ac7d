package com.syrenor.spray.api;

import android.net.Uri;

/**
 * A contact list row: a name and an optional photo.
 */
public class CustomContact {

    private String name;
    private Uri imageUri;

    public CustomContact(String name, Uri imageUri) {
        this.name = name;
        this.imageUri = imageUri;
    }

    public String getName() {
        return name;
    }

    public Uri getImageUri() {
        return imageUri;
    }
}
