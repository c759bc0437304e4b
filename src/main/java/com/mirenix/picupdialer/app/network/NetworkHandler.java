/*
 * Static helpers that talk to the backend and to device services: registering the device for push
 * messaging, sending registration and profile data, uploading images, and resolving the current
 * locality. Server calls go through the ImageHandlerImpl singleton with Retrofit callbacks.
 * Registration outcomes are reported as events on the default EventBus, while image uploads signal
 * a lock object supplied by the caller. For location data to be sent with an upload, loadLocation
 * must run first: it resets the static location fields and starts a background geocoding task that
 * fills them in later. Settings are kept in the private "PicUpPreferences" store.
 */
package com.mirenix.picupdialer.app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mirenix.picupdialer.app.constant.NetworkConstants;
import com.mirenix.picupdialer.app.interfaces.ImageHandler;
import com.mirenix.picupdialer.app.model.SharedInstance;
import com.mirenix.picupdialer.app.service.LocationService;
import com.mirenix.picupdialer.utils.MixPanel;
import com.mirenix.picupdialer.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Handles all the network operations.
 */
public class NetworkHandler {

    public static final String TAG = NetworkHandler.class.getSimpleName();
    /**
     * Posts the push registration id, user name and phone as a UTF-8 form to the server's
     * /register path using the shared HttpHelper client. The response is not read, and the
     * analytics event is tracked as soon as execute returns without an IOException.
     */
    private static void sendRegistrationIdToBackend(final Context context, final String regId, final String username, final String phone) {

        try {

            final HttpClient httpClient = HttpHelper.getInstance().getClient();

            final HttpPost formUpdateDeviceRegistrationIDRequest = new HttpPost(NetworkConstants.SERVER_URL + "/register");

            // The 2 is only the initial capacity; the list grows to hold all three pairs.
            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            nameValuePairs.add(new BasicNameValuePair("r", regId));
            nameValuePairs.add(new BasicNameValuePair("n", username));
            nameValuePairs.add(new BasicNameValuePair("p", phone));
            formUpdateDeviceRegistrationIDRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            httpClient.execute(formUpdateDeviceRegistrationIDRequest);

            MixPanel.Track("App. registration");

        } catch (IOException ex) {
            // An IOException is logged and swallowed, so callers get no sign of failure; the info
            // log below runs in both cases.
            Log.e(TAG, ex.getMessage());
            Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
        }

        Log.i(TAG, "username: " + username + " phone:" + phone);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        //check if network can be accessed.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        //return true if the device is connected to wifi or mobile network, or false if the device is offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Sends the image file at path image together with the skin, the ringtone, the saved profile
     * text and the current location fields. When offline nothing is sent and the lock is not
     * notified. Otherwise the result arrives later through the callback.
     */
    public static void uploadImage(final Context context, final Object lock , final String image, final String regId, int currentSkin, int ringtoneId){

        Log.i(TAG, "Uploading");

        if (isNetworkAvailable(context)) {

            try {

                final ImageHandler imageHandler = ImageHandlerImpl.getInstance();

                Callback<ImageDTO> callback = new Callback<ImageDTO>() {
                    @Override
                    public void success(ImageDTO imageDTO, Response response) {

                        // Stores the image id from the server before waking waiters, so a thread
                        // that resumes after the notify can read it.
                        SharedInstance.getInstance().setImageId(imageDTO.getId());

                        // notifyAll must be called while holding the lock's monitor; otherwise it
                        // throws IllegalMonitorStateException.
                        synchronized ( lock ){
                            lock.notifyAll();
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {

                        // Waiters are woken on failure too, so a thread waiting on the lock is
                        // released whether or not the upload succeeded.
                        synchronized ( lock ){
                            lock.notifyAll();
                        }

                        Log.e(TAG, "Failed to update server");
                    }
                };
                // mLocationName and mPosition are read at this moment. They are empty strings if
                // loadLocation ran but geocoding has not finished, and null if loadLocation was
                // never called. The profile text defaults to an empty string when none is saved.
                imageHandler.uploadImage(regId, mLocationName, mPosition, Integer.toString(currentSkin), Integer.toString(ringtoneId), context.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE).getString("currentUserProfileText", ""), new TypedFile("image/jpg ", new File(image)), callback);

            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
            }
        }
    }

    /**
     * Unlike uploadImage, this does not check connectivity first. Network errors surface through
     * the failure callback, which logs the cause and shows a Toast asking the user to retry.
     */
    public static void uploadProfileImage(final Context context, String username, String phone, String image, String regId, int currentSkin, int ringtoneId){

        try {

            Callback<SuccessDTO> uploadProfileImagecallback = new Callback<SuccessDTO>() {
                @Override
                public void success(SuccessDTO successDTO, Response response) {
                    Log.i(TAG, "success to send uploadImage command");
                    MixPanel.Track("Picture changed");

                }

                @Override
                public void failure(RetrofitError error) {
                    // Falls back to the literal "null" when the Retrofit error carries no
                    // underlying cause.
                    String cause = "null";
                        Throwable ex = error.getCause();
                        if (ex != null) {
                            cause = ex.toString();
                        }
                    Log.e(TAG, "Failed to send uploadImage command : " + cause);
                    Toast.makeText(context, "Failed to update your profile, Please try again.", Toast.LENGTH_LONG).show();

                }
            };


            ImageHandler imageHandler = ImageHandlerImpl.getInstance();
            imageHandler.registration(regId, phone, username, new TypedFile("image/jpg ", new File(image)), Integer.toString(currentSkin), Integer.toString(ringtoneId), uploadProfileImagecallback);
        }
        catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage(),ex);
            Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Created lazily on the first call that passes the Play Services check, then reused for later
     * registrations.
     */
    public static GoogleCloudMessaging mGoogleCloudMessaging;

    /**
     * Gets a push registration id, sends it with the user's name and phone, then saves it under
     * "registration_id". Returns false when Play Services is unavailable or registration throws
     * IOException, and true otherwise. A true result does not wait for the server call, which
     * finishes in its own callback. register blocks, so this must run off the main thread.
     */
    public static boolean registerInBackground(Context context, String username, String phone) {

        boolean returnValue = true;

        // Check if Google Play Services is installed on Device
        if (checkPlayServices(context)) {
            try {
                // If GCM class hasn't been initiated

                if (mGoogleCloudMessaging == null) {
                    mGoogleCloudMessaging = GoogleCloudMessaging
                            .getInstance(context);
                }

                // Register the device with GCM
                String registrationID = mGoogleCloudMessaging.register("YOUR_GCM_SENDER_ID");
                String msg = "Device registered, registration ID=" + registrationID;
                Log.i(TAG, "Saving regId on app version " + msg);

                // Starts the asynchronous server upload before the id is persisted, and the id is
                // saved whatever that upload's outcome is.
                uploadRegistrationData(context, registrationID, username, phone);

                // Persist the Google registration ID
                SharedPreferences sharedPreferences = context.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("registration_id", registrationID);
                // apply writes to disk asynchronously, but later reads from the same preferences
                // object already see the new id.
                editor.apply();

            } catch (IOException ex) {
                String msg = "Error :" + ex.getMessage();
                Log.e(TAG, "Saving regId on app version " + msg);
                Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
                returnValue = false;
            }
        } else {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */

    private static boolean checkPlayServices(Context context) {

        // Returns true only for ConnectionResult.SUCCESS. Recoverable and unrecoverable errors
        // both give false; only the unrecoverable case is logged.
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

            } else {
                Log.i(TAG, "This device is not supported.");
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Sends the registration id, phone and name to the server. Offline, it posts a NoInternetEvent
     * and sends nothing. Online, the callback saves the returned profile settings and posts an
     * ApiResultEvent or an ApiErrorEvent. Those events, and ExceptionEvent, are posted only when
     * context itself is registered on the bus, so a caller that is not a subscriber gets none of
     * them.
     */
    public static void uploadRegistrationData(final Context context, String regID, String userName, final String userPhone) {

        if (!isNetworkAvailable(context))
        {
            NoInternetEvent ev = new NoInternetEvent(false);
            // Posted without the isRegistered check used below, so it reaches whatever subscribers
            // exist.
            bus.post(ev);
        }
        else {
            try {
                Callback<PhoneDTO> registrationCallback = new Callback<PhoneDTO>() {
                    @Override
                    public void success(PhoneDTO phoneDTO, Response response) {

                        // A null body skips saving settings but still produces an ApiResultEvent
                        // carrying null, so subscribers must handle that.
                        if (phoneDTO != null) {

                            SharedPreferences sharedPreferences = context.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Ringtone and skin are stored as ints through Integer.valueOf. A
                            // value it cannot convert throws before apply runs, so none of the
                            // four settings are saved.
                            editor.putInt("profile_ringtone", Integer.valueOf(phoneDTO.getRingtone()));
                            editor.putInt("profile_skin_color", Integer.valueOf(phoneDTO.getSkin()));
                            editor.putString("currentUserProfileText", phoneDTO.getTextMsg());
                            editor.putString("profile_image", phoneDTO.getRegistration());
                            editor.apply();
                        }
                        ApiResultEvent ev = new ApiResultEvent(phoneDTO);

                        if (bus.isRegistered(context)) {
                            bus.post(ev);
                        }

                        Log.i(TAG, "success to send RegistrationData command");
                        MixPanel.Track("App. registration");

                    }

                    @Override
                    public void failure(RetrofitError error) {

                        ApiErrorEvent ev = new ApiErrorEvent(error);
                        if (bus.isRegistered(context)) {
                            bus.post(ev);
                        }

                        String cause = "null";
                        Throwable ex = error.getCause();
                        if (ex != null) {
                            cause = ex.toString();
                        }
                        Log.e(TAG, "Failed to send RegistrationData command : " + cause);
                    }
                };

                ImageHandler imageHandler = ImageHandlerImpl.getInstance();
                imageHandler.registerData(regID, userPhone, userName, registrationCallback);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                ExceptionEvent eve = new ExceptionEvent(ex);
                if (bus.isRegistered(context)) {
                    bus.post(eve);
                }
                Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());

            }
        }

    }

    /**
     * The process-wide default EventBus, shared by every helper here, so subscribers registered
     * anywhere in the app receive these events.
     */
    static EventBus bus = EventBus.getDefault();

    /**
     * Signals that no network was found. uploadRegistrationData creates it with false, and
     * getException returns that flag.
     */
    public static class NoInternetEvent
    {
        boolean e;

        public NoInternetEvent(boolean ex)
        {
            e = ex;
        }
        public boolean getException()
        {
            return e;
        }
    }
    /**
     * Wraps the server's PhoneDTO, which may be null, as a plain Object that subscribers must
     * cast.
     */
    public static class ApiResultEvent
    {
        Object data;

        public ApiResultEvent(Object data)
        {
            this.data = data;
        }
        public Object getResponse()
        {
            return data;
        }

    }
    /**
     * Carries the Retrofit failure, so subscribers can inspect its cause or response.
     */
    public static class ApiErrorEvent
    {
        RetrofitError error;

        public ApiErrorEvent(RetrofitError error)
        {
            this.error = error;
        }

        public RetrofitError getError()
        {
            return error;
        }

    }

    public static class ExceptionEvent
    {
        Exception exception;

        public ExceptionEvent(Exception exception)
        {
            this.exception = exception;
        }
        public Exception getException()
        {
            return exception;
        }

    }

    /**
     * Written by the background LocationTask and read from other threads; volatile, so readers see
     * the latest values.
     */
    static public volatile String mLocationName;
    static public volatile String mPosition;

    /**
     * Returns the locality last found by LocationTask, an empty string while a lookup is pending
     * or after a failed one, or null before loadLocation's first call.
     */
    static public String getLocation() {
        return mLocationName;
    }

    /**
     * Clears both location fields and reads a location from LocationService on the calling thread.
     * If the device is online and a Geocoder is available, it resolves that location to a locality
     * on a background task; otherwise the fields stay empty.
     */
    static public void loadLocation(Context context){

        Log.i(TAG, "GetLocation 0");
        mLocationName = "";
        mPosition="";

        LocationService locService = new LocationService(context);
        Location location = locService.getLocation();

        Log.i(TAG, "GetLocation 1");
        if (isNetworkAvailable(context)){
            Log.i(TAG, "GetLocation 2");
            // Geocoder.isPresent exists only from Gingerbread on, so the version test guards that
            // call. Without a geocoder, a short Toast is shown instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent()){
                new LocationTask(context).execute(location);
            }
            else{
                Toast.makeText(context,
                        "Geocoder not present",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The string that doInBackground returns goes only to onPostExecute, which just logs. The
     * lookup's real output is the pair of static fields it sets on success.
     */
    private static class LocationTask extends AsyncTask<Location, Void, String> {

        Context mContext;

        public LocationTask(Context context){
            mContext = context;
        }

        @Override
        protected String doInBackground(Location... params) {

            Log.i(TAG, "GetLocationTask: doInBackground");

            Geocoder geocoder;
            String errorMessage;
            String addressString = "";
            List<Address> addresses = null;
            // A null location from LocationService yields "Unknown #1" without calling the
            // geocoder.
            Location loc = params[0];

            try {
                geocoder = new Geocoder(mContext);

                if(geocoder != null && loc != null){
                    // Asks for at most one address. This is a blocking lookup, which is why it
                    // runs in doInBackground.
                    addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                }
                else {
                    return "Unknown #1";
                }

            } catch (IOException ioException) {
                //Catch network or other I/O problems
                Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
                ioException.printStackTrace();
                Utils.LogTheError(mContext, TAG, ioException.toString(), ioException.getStackTrace()[0].getLineNumber());
                errorMessage = "Location service not available";

                return errorMessage;
            } catch (IllegalArgumentException illegalArgumentException) {
                // loc is non-null here, because the geocoder is only called after the null check.
                errorMessage = "Illegal arguments " +
                        Double.toString(loc.getLatitude()) +
                        " , " +
                        Double.toString(loc.getLongitude()) +
                        " passed to address service";
                Log.e("LocationSampleActivity", errorMessage);

                illegalArgumentException.printStackTrace();
                Utils.LogTheError(mContext, TAG, illegalArgumentException.toString(),
                        illegalArgumentException.getStackTrace()[0].getLineNumber());

                return errorMessage;
            }

            // Handle case where no address was found.
            if (addresses != null && addresses.size() > 0) {
                // Get the first address
                Address address = addresses.get(0);
                // Use its locality as the location name
                addressString = address.getLocality();

                // The static fields change only when an address is found; on any error or empty
                // result they keep the empty strings that loadLocation set. getLocality may return
                // null, and that null then becomes the location name. For a fix at latitude 52.5
                // and longitude 13.4, mPosition becomes "52.5,13.4".
                mLocationName = address.getLocality();
                mPosition = params[0].getLatitude() + "," + params[0].getLongitude();

                Log.i(TAG, "locationName: " + params[0]);

            } else {
                addressString = "Unknown #2";
            }

            return addressString;
        }

        @Override
        protected void onPostExecute(String res) {

            Log.i(TAG, "GetLocationTask: onPostExecute");

        }
    }
}
