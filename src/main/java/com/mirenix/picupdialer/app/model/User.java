/*
 * Mutable record of one person, built from a phone number and a name and filled in afterwards
 * through public fields. It holds scores, addresses, picture links, a thumbnail and a marked flag.
 */
package com.mirenix.picupdialer.app.model;

import android.graphics.Bitmap;

public class User {
    public String fullName;
    public String extraDetailsField;
    public Long weekendScore;
    /**
     * Score and measure fields are boxed Long, so they stay null until assigned. Unboxing one
     * before it is set throws a NullPointerException.
     */
    public Long callLogScore;
    public String phoneNumber;
    public Long rollloScore;
    public Long linkedinScore;
    public Long gmailScore;
    public Long fbScore;
    public String skypeAdresses;
    public String emailAdresses;
    public String googlePicLink;
    public String fbPicLink;
    public String rollloPicLink;
    public String company;
    public Bitmap Thumbnail = null;
    public Boolean marked = false;
    public Long generalContactScore;
    public String homeAdrress;
    public Long duraion;
    public Long toFromRatio;
    public Long freshness;
    public Long intensity;
    public Long knownExpressionScore;

    public User(String phone, String name)
    {
        fullName = name;
        phoneNumber = phone;
    }
}
