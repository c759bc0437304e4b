package com.mirenix.picupdialer.app.model;

/**
 * Holds the id of the last uploaded call picture, in memory only.
 */
public class SharedInstance {

    private static final SharedInstance instance = new SharedInstance();
    private volatile String imageId;

    public static SharedInstance getInstance() {
        return instance;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }
}
