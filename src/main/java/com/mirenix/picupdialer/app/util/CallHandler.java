/*
 * Starts an outgoing PicUp call. Call stores the picture as JPEG bytes, along with the text,
 * colour, name and number, in the GlobalObject singleton. If the app that resolves ACTION_CALL has
 * a label containing "Android", the number goes straight to that dialer. Otherwise Call sends the
 * picture through the image service, starts PushBackTimeoutTask and broadcasts a request to show
 * the outgoing-call overlay. PushBackTimeoutTask waits up to about 1.5 seconds for push-back data
 * in GlobalObject, then either places the call or broadcasts a close request, while
 * SaveOutgoingPhoto can keep a hidden copy of the picture with its text. The static mContext, set
 * at the start of Call, is shared by the error logging and by SaveOutgoingPhoto.
 */
package com.mirenix.picupdialer.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.mirenix.picupdialer.app.GlobalObject;
import com.mirenix.picupdialer.app.interfaces.ImageHandler;
import com.mirenix.picupdialer.app.model.ContactNumber;
import com.mirenix.picupdialer.app.model.SharedInstance;
import com.mirenix.picupdialer.app.network.ImageDTO;
import com.mirenix.picupdialer.app.network.ImageHandlerImpl;
import com.mirenix.picupdialer.app.network.MessageDTO;
import com.mirenix.picupdialer.app.receiver.OutgoingCallReceiver;
import com.mirenix.picupdialer.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CallHandler {

    public final static String TAG = CallHandler.class.getSimpleName();
    /**
     * Holds the receiver registered by the latest ShowWindowManagerOutgoingCall; each call
     * replaces it.
     */
    private static OutgoingCallReceiver mReceiver;
    /**
     * Set on every Call and read by the error logging and by SaveOutgoingPhoto, which has no
     * context of its own, so Call must run before either uses it.
     */
    public static Context mContext;

    /**
     * phoneNumber is passed on to the image service as the sender, while user supplies the target.
     * Any exception, including one from a null bitmap or user, is logged rather than thrown. When
     * GlobalObject has no instance, nothing happens.
     */
    public static void Call(final Context context, final Bitmap bitmap, final int skinColor, final String phoneNumber, final ContactNumber user, final boolean saveLocal, final String inputText) {
        mContext = context;
        try {
            BitmapHandler bitmapHandler = new BitmapHandler(context);

            GlobalObject globalObject = GlobalObject.getInstance();
            if (globalObject != null) {
                final Bitmap uploadPicture = bitmap;

                globalObject.SetOutgoingSkinColor(skinColor);
                globalObject.SetOutgoingInputText(inputText);
                globalObject.SetOutgoingName(user.mName);

                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                // Stores the picture as quality-75 JPEG bytes; the uncompressed Bitmap is still
                // what SaveOutgoingPhoto writes.
                uploadPicture.compress(Bitmap.CompressFormat.JPEG, 75, bs);
                globalObject.SetOutgoingImage(bs.toByteArray());
                // Clearing the push-back data and the abort flag here means PushBackTimeoutTask
                // only sees a reply or an abort set after this point.
                globalObject.SetPushBackData(null);
                globalObject.SetAbortingCall(false);
                // The stored number keeps its dashes. Only user.mNumber is stripped next, which
                // also changes the caller's ContactNumber, e.g. 054-123-4567 becomes 0541234567.
                globalObject.SetOutgoingNumber(user.mNumber);

                user.mNumber = user.mNumber.replace("-", "");

                if (saveLocal) {
                    SaveOutgoingPhoto saveOutgoingPhoto = new SaveOutgoingPhoto(bitmapHandler, uploadPicture, user, inputText);
                    // Runs alongside the call flow; a failure there is only logged and does not
                    // stop the call.
                    saveOutgoingPhoto.execute();
                }

                // When the resolved handler's label contains "Android", the PicUp flow is skipped
                // entirely: there is no push, overlay or timeout task, just a plain call with a
                // hint toast.
                if (!IsDefaultDialerDeclared(context, user.mNumber)) {
                    Intent intent = new Intent(
                            Intent.ACTION_CALL,
                            Uri.parse("tel: " + user.mNumber)
                    );

                    Toast.makeText(context, "To use PicUp please set 'Phone' as default for calling", Toast.LENGTH_LONG).show();
                    context.startActivity(intent);
                } else {
                    // The push is sent first, then the timeout task starts waiting for its reply,
                    // then the overlay is shown; the call itself is placed later, by the task's
                    // onPostExecute.
                    SendPushRequest(context, phoneNumber, user);

                    PrepareToMakeTheCall(context, phoneNumber, user);
                    ShowWindowManagerOutgoingCall(context, user);
                }
            }
        }
        catch (Exception ex) {
            Log.d(TAG, "Call failed", ex);
            // Reports the line of the frame where the exception was thrown.
            Utils.LogTheError (mContext, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
        }
    }


    private static void PrepareToMakeTheCall(final Context context, final String phoneNumber, final ContactNumber user) {
        PushBackTimeoutTask task = new PushBackTimeoutTask(context);
        task.execute(user);
    }

    /**
     * Returns false only when the label of the app that resolves an ACTION_CALL for this number
     * contains "Android"; any other label counts as declared.
     */
    private static boolean IsDefaultDialerDeclared(final Context context, final String phoneNumber) {
        Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + phoneNumber));
        PackageManager pm = context.getPackageManager();
        ResolveInfo mInfo = pm.resolveActivity(i, 0);
        String selectedAppName = (String) pm.getApplicationLabel(mInfo.activityInfo.applicationInfo);
        if (selectedAppName.contains("Android"))
            return false;

        return true;
    }


    //--------------------------------------------------------------------------------------------------------

    private static void SendPushRequest(final Context context, final String fromNumber, final ContactNumber user) {
        Log.i(TAG, "SendPushRequest");
        try {
            final String outgoingNumber = user.mNumber;
            // Keeps the last nine characters, e.g. 0541234567 gives 541234567, and shorter numbers
            // are kept whole. PushBackTimeoutTask cuts numbers the same way, so the reply's number
            // can be compared in this form.
            final String phoneNumber = outgoingNumber.substring(Math.max(0, outgoingNumber.length() - 9));

            final long start = System.currentTimeMillis();
            ImageHandler service = ImageHandlerImpl.getInstance();
            Callback<ImageDTO> callback = new Callback<ImageDTO>() {
                @Override
                public void success(ImageDTO image, Response response) {
                    // Save the imageId:
                    if (image != null) {
                        // Saves the id returned by the service under profile_id in
                        // PicUpPreferences.
                        SharedPreferences myPrefs = context.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = myPrefs.edit();
                        editor.putString("profile_id", image.getId());
                        editor.apply();
                    }

                    long millis = System.currentTimeMillis() - start;
                    Log.i(TAG, "notification sent to:" + outgoingNumber + "[ " + millis + " ]");

                    try {
                        // With the file deleted after a successful send, a later SendPushRequest
                        // finds no app_pic.jpg and sends a null image id.
                        File _file = new File(Environment.getExternalStorageDirectory(), "app_pic.jpg");

                        if (_file.exists()) {
                            _file.delete();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.e(TAG, "notification error to:" + retrofitError.toString());
                    // Only a toast is shown; the timeout task still runs and, unless the call is
                    // aborted, places the call after its wait.
                    Toast.makeText(context, "Connection failed, PicUp call failed...", Toast.LENGTH_SHORT).show();
                }
            };

            // The stored image id is sent only while app_pic.jpg exists on external storage;
            // otherwise null is sent.
            String imageID = null;
            try {
                File _file = new File(Environment.getExternalStorageDirectory(), "app_pic.jpg");

                if (_file.exists()) {
                    imageID = SharedInstance.getInstance().getImageId();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Log.i(TAG, "sending image: " + imageID + " to " + phoneNumber);
            // Asynchronous: returns at once and reports through the callback above.
            service.sendImage(imageID, phoneNumber, fromNumber, callback);
        } catch (Exception ex) {
            Log.e(TAG, "Exception object: " + ex);
            Utils.LogTheError (mContext, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
        }
    }


    public static void ShowWindowManagerOutgoingCall(final Context context, final ContactNumber user) {

        String actionStr = "com.picupdialer.app.android.action.broadcast";

        // mReceiver is static and a second call within 5 seconds replaces it, so the delayed
        // unregister below holds on to the receiver registered here.
        mReceiver = new OutgoingCallReceiver();
        final OutgoingCallReceiver receiver = mReceiver;

        // Register the broadcast receiver
        IntentFilter filter = new IntentFilter(actionStr);
        context.registerReceiver(receiver, filter);

        // Show the broadcast
        Intent mIntent = new Intent(actionStr);
        Bundle outBundle = new Bundle();
        // Mode 0 with the number goes out here; CloseOutgoingCall sends the same action with mode
        // 1 and no number.
        outBundle.putInt("OutgoingCallInterceptorMode", 0);
        outBundle.putString(Intent.EXTRA_PHONE_NUMBER, user.mNumber);
        mIntent.putExtras(outBundle);
        context.sendBroadcast(mIntent);

        // Unregister the receiver after 5 sec
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            context.unregisterReceiver(receiver);
                        } catch (Exception ex) {
                            // Unregistering a receiver that is no longer registered throws
                            // IllegalArgumentException, which is only logged here.
                            Log.d(TAG, "error on unregisterReceiver: " + ex.toString());
                        }
                    }
                },
                5000);
    }


    /**
     * Sent by PushBackTimeoutTask when the call is aborted or when the push-back reply names
     * another number.
     */
    public static void CloseOutgoingCall(final Context context) {
        Log.i(TAG, "CloseOutgoingCall");

        String actionStr = "com.picupdialer.app.android.action.broadcast";

        // Close the outgoing call window
        Intent mIntent = new Intent(actionStr);
        Bundle outBundle = new Bundle();
        outBundle.putInt("OutgoingCallInterceptorMode", 1);
        mIntent.putExtras(outBundle);
        context.sendBroadcast(mIntent);
    }


    /**
     * to send a timeout if there is no ring back push
     */
    static class PushBackTimeoutTask extends AsyncTask<ContactNumber, Void, ContactNumber> {

        /**
         * Shadows the outer static mContext; onPostExecute uses this one to start the call.
         */
        Context		mContext;

        protected PushBackTimeoutTask (final Context context) {
            mContext = context;
        }

        /**
         * Returns the same user it was given. It returns at once when the contact's nine-character
         * number is not marked Yes in the registered map. It also returns at once when the number
         * is missing from the map, because the null lookup throws a NullPointerException that is
         * caught. Otherwise it polls.
         */
        @Override
        protected ContactNumber doInBackground(final ContactNumber... users) {
            Log.i(TAG, "PushBackTimeoutTask doInBackground started");

            GlobalObject globalObject = GlobalObject.getInstance();
            long millis = System.currentTimeMillis();

            ContactHandler contactHandler = new ContactHandler(mContext);

            String phoneNumber = users[0].mNumber.substring(Math.max(0, users[0].mNumber.length() - 9));

            try {
                boolean isNumberInPicup = contactHandler.getContactsRegisteredMap().get(phoneNumber).equals("Yes");
                if (!isNumberInPicup) {
                    return users[0];
                }
            } catch (NullPointerException ex) {
                Utils.LogTheError(mContext, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
                return users[0];
            }

            // Sleeps before each check, so the wait lasts at least 100 ms and ends when push-back
            // data appears or after 1500 ms, which is about 15 polls at most. An interrupted sleep
            // just continues the loop.
            while (true) {
                try {
                    Thread.sleep(100);              // delay
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (globalObject != null) {
                    if (globalObject.GetPushBackData() != null)
                        break;
                }
                if (System.currentTimeMillis() - millis >= 1500)
                    break;
            }

            Log.i(TAG, "PushBackTimeoutTask doInBackground ended");
            return users[0];
        }

        @Override
        public void onPostExecute(final ContactNumber user) {
            GlobalObject globalObject = GlobalObject.getInstance();

            if (globalObject != null) {
                if (globalObject.IsAbortingCall())
                {
                    CloseOutgoingCall (mContext);
                }
                else {
                    Log.i(TAG, "PushBackTimeoutTask onPostExecute");
                    // Cut to nine characters like the number sent in SendPushRequest, so it can
                    // match the reply's number.
                    String phoneNumber = user.mNumber.substring(Math.max(0, user.mNumber.length() - 9));
                    GlobalObject.PushData pd = globalObject.GetPushBackData();
                    if (pd != null) {
                        MessageDTO msg = pd.GetMessage();
                        if (msg != null) {
                            String messagePhoneNumber = msg.getPhoneNumber();
                            if (messagePhoneNumber.equals(phoneNumber) == false) {
                                CloseOutgoingCall(mContext);
                                return;
                            }
                        }
                        if (globalObject.GetPushBackData() == null)
                            Toast.makeText(mContext, "No internet connection with - " + user.mName, Toast.LENGTH_LONG).show();
                    }

                    Intent intent = new Intent(
                            Intent.ACTION_CALL,
                            Uri.parse("tel: " + user.mNumber)
                    );
                    mContext.startActivity(intent);
                }
            }
        }
    }



    /**
     * Writes the outgoing picture into a hidden .logPictures folder and records the text sent with
     * it, keyed by that file path.
     */
    private static class SaveOutgoingPhoto extends AsyncTask<Void, Object, Void>{

        private BitmapHandler bitmapHandler;
        private Bitmap uploadPicture;
        private ContactNumber contactNumber;
        private String outgoingText;

        public SaveOutgoingPhoto(BitmapHandler bitmapHandler, Bitmap uploadPicture, ContactNumber contactNumber, String inputText) {
            this.bitmapHandler = bitmapHandler;
            this.uploadPicture = uploadPicture;
            this.contactNumber = contactNumber;
            this.outgoingText = inputText;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String picName;
            try {
                File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "PicUp");

                // Create a folder for hidden photos
                File file = new File(mediaStorageDir.getPath() + "/" + ".logPictures" + "/" );
                // mkdir creates only this last folder, not a missing PicUp parent.
                if (!file.exists()) {
                    file.mkdir();
                }
                // Uses the outer static mContext set by Call.
                picName = Utils.getOutputMediaFileUri("To " +contactNumber.mName, mContext);

                // Move the picture path into the hidden folder
                final int fileNameIndex = picName.indexOf("IMG");
                // Drops the separator before IMG and inserts the hidden folder, e.g. a path ending
                // in /PicUp/IMG_1.jpg becomes /PicUp/.logPictures/IMG_1.jpg. A path without IMG
                // gives index -1, so substring throws, the catch below logs it and nothing is
                // saved.
                picName = picName.substring(0, fileNameIndex-1) + "/" + ".logPictures" + "/" + picName.substring(fileNameIndex);
                bitmapHandler.saveBitmap(uploadPicture, picName);

                // Store the text sent with this picture
                if (outgoingText == null) {
                    outgoingText = "";
                }
                SharedPreferences myLog = mContext.getSharedPreferences("UserTextLog", Context.MODE_PRIVATE);
                // Null text is stored as an empty string. The key is the full picture path, so
                // each saved picture gets its own entry.
                myLog.edit().putString(picName, outgoingText).apply();

            } catch (Exception ex) {
                Log.i(TAG, "doInBackground failed: " + ex.toString());
                Utils.LogTheError (mContext, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
            }

            return null;
        }
    }
}
