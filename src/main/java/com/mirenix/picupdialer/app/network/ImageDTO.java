package com.mirenix.picupdialer.app.network;

/**
 * The backend's answer to uploadImage and sendImage: the picture's id.
 */
public class ImageDTO {

    private String id;

    public String getId() {
        return id;
    }
}
