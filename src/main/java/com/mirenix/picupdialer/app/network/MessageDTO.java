package com.mirenix.picupdialer.app.network;

/**
 * A push message, parsed by Gson from the push's "text": the sender's last 9 digits, name and
 * picture URL; field_3 skin, field_4 ringtone, field_7 type, field_9 text. The picture bytes are
 * filled in on the device.
 */
public class MessageDTO {

    private long id;
    private String phoneNumber;
    private String name;
    private String imageURL;
    private String field_3;
    private String field_4;
    private String field_7;
    private String field_9;
    private byte[] picture;

    public long getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getName() {
        return name;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getField_3() {
        return field_3;
    }

    public String getField_4() {
        return field_4;
    }

    public String getField_7() {
        return field_7;
    }

    public String getField_9() {
        return field_9;
    }

    public byte[] getPicture() {
        return picture;
    }

    public void setPicture(byte[] picture) {
        this.picture = picture;
    }
}
