package com.syrenor.spray.realm.models;

/**
 * Plain bean, not stored in Realm: a file by its url, or its bytes before it is uploaded.
 */
public class Attachment {
    private String url;
    private byte[] bytes;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
