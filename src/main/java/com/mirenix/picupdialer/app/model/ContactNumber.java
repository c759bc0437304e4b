/*
 * Holds one phone contact's display data: id, name, a primary number, the list of all its numbers,
 * and photo data given as URIs, a decoded bitmap or a photo id. Each constructor stores the
 * primary number both in mNumber and as the first entry of mOtherNumbers, so numbers added later
 * with addPhoneNumber follow it and the count includes it. setType turns a numeric phone kind into
 * a display label kept in mType.
 */
package com.mirenix.picupdialer.app.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

public class ContactNumber {
    /*
 * Contact Profile is containing the contact profile information :
 * Id, Name, Primary phone, other associated phones, photo and flags.
 **/

     public String mName;
     public String mNumber;
     /**
      * Starts empty for each instance; after any constructor it holds exactly one entry, the
      * primary number.
      */
     public List<String> mOtherNumbers = new ArrayList<String>();
     public String mType;
     public long mId;
     public Bitmap mPhoto;
     public int mPhotoId;
     public Uri mPhotoURI = null;
     public Uri mPhotoTumbnailURI = null;
     public boolean mIsSecondaryNumber = false;

     //To create ProfileContact using string phone
     public ContactNumber(long contactId, String contactName, String number) {
        mOtherNumbers.clear();
        mId = contactId;
        mName = contactName;
        mNumber = number;
        mOtherNumbers.add(number);
        mType = null;
        mPhoto = null;
     }

     // To create ProfileContact using Strings contacts URIs
     public ContactNumber(long contactId, String contactName, String number, Uri photoURI, Uri photoTumbnailURI) {
        mOtherNumbers.clear();
        mId = contactId;
        mName = contactName;
        mNumber = number;
        mOtherNumbers.add(number);
        mPhotoURI = photoURI;
        mPhotoTumbnailURI = photoTumbnailURI;
        mType = null;
        mPhoto = null;
     }

     // To create ProfileContact using the encoded photo bytes
     public ContactNumber(long contactId, String contactName, String number, byte [] photobytes) {
        mOtherNumbers.clear();
        mId = contactId;
        mName = contactName;
        mNumber = number;
        mOtherNumbers.add(number);
         if (photobytes != null) {
             // BitmapFactory returns null for bytes it cannot decode, so mPhoto stays null both
             // for absent and for unreadable photo data.
             mPhoto = BitmapFactory.decodeByteArray(photobytes, 0, photobytes.length);
         }
        mPhotoURI = null;
        mPhotoTumbnailURI = null;
        mType = null;
     }

     public int getPhoneNumbersCount(){
        // Counts the primary number too, so a contact built with one number and given two more
        // through addPhoneNumber reports 3.
        return mOtherNumbers.size();
     }

     public long getID() {
         return mId;
     }

     public void setProfilePictureId(int photoId) {
        mPhotoId = photoId;
     }

     public void setProfilePictureBitmap(Bitmap bitmap) {
        mPhoto = bitmap;
    }

     /**
      * Maps an Android Phone type constant to an English label; any value not listed, such as
      * TYPE_ASSISTANT, falls to the default branch and becomes "Other", the same label as
      * TYPE_OTHER.
      */
     public void setType(int type) {
        switch (type) {
            case Phone.TYPE_CUSTOM:
                mType = "Custom";
                break;
            case Phone.TYPE_HOME:
                mType = "Home";
                break;
            case Phone.TYPE_MOBILE:
                mType = "Mobile";
                break;
            case Phone.TYPE_WORK:
                mType = "Work";
                break;
            case Phone.TYPE_FAX_WORK:
                mType = "Work Fax";
                break;
            case Phone.TYPE_FAX_HOME:
                mType = "Home Fax";
                break;
            case Phone.TYPE_PAGER:
                mType = "Pager";
                break;
            case Phone.TYPE_OTHER:
                mType = "Other";
                break;
            case Phone.TYPE_MAIN:
                mType = "Main";
                break;
            default:
                mType = "Other";
                break;
        }
     }

    public void addPhoneNumber(String num) {
        mOtherNumbers.add(num);
    }

    /**
     * Returns the live list, not a copy, so changes made by a caller alter this contact's numbers
     * and its count.
     */
    public List<String> getOtherNumbers() {
        return mOtherNumbers;
    }

}
