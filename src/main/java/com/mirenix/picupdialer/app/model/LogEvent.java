/*
 * Plain holder for one call-log entry: contact name, call time as text, call type code, phone-book
 * photo, a photo location string, number, user text and row id. The single constructor stores each
 * value as given, without checks.
 */
package com.mirenix.picupdialer.app.model;

import android.graphics.Bitmap;

public class LogEvent{
    public String contactName;
    public String callTime;
    public int callType;
    public Bitmap phoneBookPhoto;
    public String picUpPhotoLocation;
    public String contactNumber;
    public String userText;
    public long id;

    public LogEvent(String contactName, String callTime, int callType, Bitmap phoneBookPhoto, String picUpPhotoLocation, String contactNumber, String userText, long id) {
        this.contactName = contactName;
        this.callTime = callTime;
        this.callType = callType;
        this.phoneBookPhoto = phoneBookPhoto;
        this.picUpPhotoLocation = picUpPhotoLocation;
        this.contactNumber = contactNumber;
        this.userText = userText;
        this.id = id;
    }
}
