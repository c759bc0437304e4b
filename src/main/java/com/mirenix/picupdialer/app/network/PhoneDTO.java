package com.mirenix.picupdialer.app.network;

/**
 * The profile the backend keeps for a phone: ringtone and skin (numbers as text), the text
 * message and the profile picture (Base64, under "registration").
 */
public class PhoneDTO {

    private String ringtone;
    private String skin;
    private String textMsg;
    private String registration;

    public String getRingtone() {
        return ringtone;
    }

    public String getSkin() {
        return skin;
    }

    public String getTextMsg() {
        return textMsg;
    }

    public String getRegistration() {
        return registration;
    }
}
