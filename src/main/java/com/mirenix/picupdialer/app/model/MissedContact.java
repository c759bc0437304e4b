/*
 * Immutable-looking record of a missed call: name, number, time and optional text. toString
 * renders these as one line for logging or display.
 */
package com.mirenix.picupdialer.app.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MissedContact {


    private String mName;
    private String mNumber;
    private Date mTime;
    private String mText;

    /**
     * Shared by all instances. It renders only the 24-hour clock time, e.g. "14:05:09", and drops
     * the date.
     */
    private static SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);


    public MissedContact(String name, String number, Date time, String text) {
        mName = name;
        mNumber = number;
        mTime = time;
        mText = text;
    }

    public String getName() {
        return mName;
    }

    public String getNumber() {
        return mNumber;
    }

    public Date getTime() {
        return mTime;
    }

    /**
     * A null text is replaced by "" and stored, so later calls also return "" rather than null.
     */
    public String getText() {
        if (mText == null) {
            mText = "";
        }
        return mText;
    }

    /**
     * mTime must be non-null here, because it is passed straight to the formatter.
     */
    public String toString() {
        return mName + " " + mNumber + " " + mDateFormat.format(mTime);
    }


}
