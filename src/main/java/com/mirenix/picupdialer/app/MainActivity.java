/*
 * Runs the home screen. onCreate reads the skin, ringtone, text and a Base64 profile picture from
 * the "PicUpPreferences" store, adds the picture fragment and two speed-dial grids, and publishes
 * itself for getMainActivity. The visibility of the camera and log frames acts as the screen
 * state: onResume, onPause and onBackPressed branch on it, and those two fragments are created on
 * first open. Profile changes are written to the preferences first and then sent through
 * NetworkHandler. Calls pass through Call, which tags the callee from a map that a background
 * thread fills once the contacts have loaded.
 */
package com.mirenix.picupdialer.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.fragments.CameraFragment;
import com.mirenix.picupdialer.app.fragments.ContactsFragment;
import com.mirenix.picupdialer.app.fragments.LogFragment;
import com.mirenix.picupdialer.app.fragments.UserPictureFragment;
import com.mirenix.picupdialer.app.interfaces.CallMaker;
import com.mirenix.picupdialer.app.model.ContactNumber;
import com.mirenix.picupdialer.app.network.NetworkHandler;
import com.mirenix.picupdialer.app.util.CallHandler;
import com.mirenix.picupdialer.app.util.ContactHandler;
import com.mirenix.picupdialer.app.util.ScalingUtilities;
import com.mirenix.picupdialer.app.util.SkinsHandler;
import com.mirenix.picupdialer.app.util.SmsSender;
import com.mirenix.picupdialer.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * The main screen: the user's picture with its menu (ringtone, skin, text, settings), the camera
 * that retakes it, the favourites and recents speed dial, and the call log. Calls go out through
 * CallHandler; profile changes are saved and sent to the backend.
 */
public class MainActivity extends Activity implements CallMaker, OrientationHandler,
        UserPictureFragment.PictureFragmentCallbacks, CameraFragment.CameraFragmentCallbacks,
        ContactsFragment.ContactsFragmentCallbacks, LogFragment.LogFragmentCallbacks {

    // OpenPage codes, as the call screens use them
    private static final int OPEN_RECENTS = 0;
    private static final int OPEN_DIALER = 1;
    private static final int OPEN_SEARCH = 2;
    /**
     * REQUEST_PICK_SKIN and REQUEST_PICK_RINGTONE results are read with CameraFragment's extra
     * keys, and REQUEST_MENU results with MenuActivity's keys, all in onActivityResult.
     */
    public static final int REQUEST_PICK_SKIN = 12;
    public static final int REQUEST_PICK_RINGTONE = 13;
    public static final int REQUEST_MENU = 17;
    /**
     * Every external screen that OpenPage starts uses this code, the dial pad included, so
     * whatever contact URI comes back is called at once.
     */
    private static final int REQUEST_PICK_CONTACT = 11;

    /** Set before another screen is started from here, so pausing for it keeps the menus as they are. */
    public static boolean startingActivity = false;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the dying instance,
     * so a newer instance is never unset by an older one.
     */
    private static MainActivity sMainActivity;

    /**
     * Keyed by the last 9 characters of a parsed number; a value of "Yes" marks a registered user.
     * It is written from a background thread and stays null until that thread finishes, and Call
     * treats null as not registered.
     */
    public Map<String, String> m_ContactsRegisteredMap;
    public boolean m_IsCheckRegisteredMultiNumbersFinished = false;

    private SharedPreferences mPreferences;
    private SkinsHandler mSkinsHandler;
    private ContactHandler mContactHandler;
    private Bitmap mProfilePic;
    private UserPictureFragment mUserPictureFragment;
    private CameraFragment mCameraFragment;
    private ContactsFragment mFavouritesFragment, mRecentsFragment;
    private LogFragment mLogFragment;
    private View mCameraFrame, mLogFrame, mTakePictureButton, mEditProfile;
    /**
     * Both grids report finishedLoadingContacts, and this flag lets only the first report start
     * the registration check.
     */
    private boolean mRegistrationCheckStarted = false;

    public static MainActivity getMainActivity() {
        return sMainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sMainActivity = this;
        setContentView(R.layout.main_activity);
        mPreferences = getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE);
        // Skin 11 is the default when no skin has been stored.
        mSkinsHandler = new SkinsHandler(this, mPreferences.getInt("profile_skin_color", 11), true);

        String image = mPreferences.getString("profile_image", "");
        // An empty stored string means no picture has been saved, so a random black-and-white
        // drawable is shown, and the fragment is told it is a placeholder.
        boolean showPlaceholder = image.isEmpty();
        if (showPlaceholder)
            mProfilePic = BitmapFactory.decodeResource(getResources(), Utils.randomizeBlackAndWhitePicture());
        else
            mProfilePic = ScalingUtilities.decodeImage(Base64.decode(image, Base64.DEFAULT), 480, 480, ScalingUtilities.ScalingLogic.CROP);

        mCameraFrame = findViewById(R.id.cameraFrame);
        mLogFrame = findViewById(R.id.logFrame);
        mTakePictureButton = findViewById(R.id.takePictureButton);
        mEditProfile = findViewById(R.id.editProfile);
        mTakePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCameraFragment exists only after openCamera, which is also what makes this
                // button visible.
                mCameraFragment.onClickTakePicture();
            }
        });
        mTakePictureButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mCameraFragment.onLongClickTakePicture();
                return true;
            }
        });
        mEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });

        mContactHandler = new ContactHandler(this);
        // Contacts are loaded before the grids are created; each grid then calls
        // finishedLoadingContacts.
        mContactHandler.loadTopContacts();

        // When no ringtone has been stored, R.raw._01_happy is used.
        mUserPictureFragment = UserPictureFragment.create(mProfilePic, mSkinsHandler,
                (RelativeLayout) findViewById(R.id.mainLayout), showPlaceholder, mPreferences,
                mPreferences.getInt("profile_ringtone", R.raw._01_happy), mPreferences.getString("currentUserProfileText", ""));
        mFavouritesFragment = ContactsFragment.create(0, this, mSkinsHandler);
        mRecentsFragment = ContactsFragment.create(1, this, mSkinsHandler);
        getFragmentManager().beginTransaction()
                .add(R.id.userPictureFrame, mUserPictureFragment)
                .add(R.id.favouritesFrame, mFavouritesFragment)
                .add(R.id.recentsFrame, mRecentsFragment)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen ends any started-activity state, so the next pause closes the
        // menus again.
        startingActivity = false;
        // An open camera frame implies the fragment was created. The fragment is resumed and
        // paused by hand here and in openCamera and closeCamera.
        if (mCameraFrame.getVisibility() == View.VISIBLE)
            mCameraFragment.triggerOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCameraFrame.getVisibility() == View.VISIBLE)
            mCameraFragment.triggerOnPause();
        // Unless a screen was started from here, pausing closes the picture fragment's open menus.
        if (!startingActivity)
            mUserPictureFragment.closeAll(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sMainActivity == this)
            sMainActivity = null;
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost state first: the log, then the camera, then an open menu or edit
        // in the picture fragment. Only when none of these is open does the activity finish.
        if (mLogFrame.getVisibility() == View.VISIBLE)
            closeLog();
        else if (mCameraFrame.getVisibility() == View.VISIBLE)
            closeCamera();
        else if (mUserPictureFragment.IsMagicStickOpen() || mUserPictureFragment.IsTextChangeInProgress()
                || mUserPictureFragment.IsRingtoneChangeInProgress())
            mUserPictureFragment.backPressedOnActivity();
        else
            super.onBackPressed();
    }

    // ----- camera -----

    private void openCamera() {
        // The first open creates and adds the fragment. closeCamera only pauses it, so later opens
        // resume the same instance.
        mCameraFrame.setVisibility(View.VISIBLE);
        mTakePictureButton.setVisibility(View.VISIBLE);
        if (mCameraFragment == null) {
            mCameraFragment = CameraFragment.create(mSkinsHandler, 0);
            getFragmentManager().beginTransaction().add(R.id.cameraFrame, mCameraFragment).commit();
        } else {
            mCameraFragment.triggerOnResume();
        }
    }

    private void closeCamera() {
        // Callers reach this only while the camera frame is visible, so the fragment already
        // exists.
        mCameraFragment.triggerOnPause();
        mCameraFrame.setVisibility(View.GONE);
        mTakePictureButton.setVisibility(View.GONE);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Before the camera is first opened there is nothing to rotate.
        if (mCameraFragment != null)
            mCameraFragment.onOrientationChanged(orientation);
    }

    /**
     * A new picture (from the camera or the gallery) becomes the profile picture: it is saved,
     * uploaded as the profile and as the picture for the next calls, and shown.
     */
    @Override
    public void UpdateTakenPicture(byte[] picByte, boolean needToSnap) {
        // Null bytes (for example when readPicked fails) or an undecodable image leave the profile
        // untouched.
        Bitmap picture = picByte == null ? null : ScalingUtilities.decodeImage(picByte, 480, 480, ScalingUtilities.ScalingLogic.CROP);
        if (picture == null)
            return;
        mProfilePic = picture;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // These JPEG bytes at quality 90 feed both the Base64 preference and the external
        // app_pic.jpg.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, bs);
        mPreferences.edit().putString("profile_image", Base64.encodeToString(bs.toByteArray(), Base64.DEFAULT)).apply();
        // saveProfileFile compresses mProfilePic, so it must run after the assignment on the line
        // that sets mProfilePic.
        String profileFile = saveProfileFile();
        String regId = mPreferences.getString("registration_id", "");
        try {
            // Writing the call picture and uploading it share one try. A failure skips only that
            // upload; the profile upload below still runs.
            File callPicture = new File(Environment.getExternalStorageDirectory(), "app_pic.jpg");
            FileOutputStream out = new FileOutputStream(callPicture);
            out.write(bs.toByteArray());
            out.close();
            NetworkHandler.uploadImage(this, new Object(), callPicture.getPath(), regId, getCurrentSkin(), getRingtoneID());
        } catch (Exception ex) {
            // Only the line number of the top stack frame is logged.
            Utils.LogTheError(this, "PicUpMainActivity", ex.toString(), ex.getStackTrace()[0].getLineNumber());
        }
        NetworkHandler.uploadProfileImage(this, mPreferences.getString("user_name", ""), mPreferences.getString("phone_number", ""),
                profileFile, regId, getCurrentSkin(), getRingtoneID());

        // A gallery pick can arrive while the camera is closed, so closing it depends on the frame
        // state.
        if (mCameraFrame.getVisibility() == View.VISIBLE)
            closeCamera();
        mUserPictureFragment.setImage(picture);
        mUserPictureFragment.afterPictureChangeActions();
    }

    /** Writes the profile picture to the file the profile uploads send. */
    private String saveProfileFile() {
        // Kept in internal storage. A write error is logged and the path is still returned.
        File file = new File(getFilesDir(), "profile_pic.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            mProfilePic.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception ex) {
            Utils.LogTheError(this, "PicUpMainActivity", ex.toString(), ex.getStackTrace()[0].getLineNumber());
        }
        return file.getPath();
    }

    @Override
    public int getRingtoneID() {
        // The current ringtone comes from the picture fragment, not the preferences.
        return mUserPictureFragment.getRingtoneID();
    }

    // ----- profile -----

    @Override
    public void UpdateServerWithSkinRingtoneText(int newSkin, int newRingtone, String text) {
        // Stored before uploading, so onCreate restores these values at the next start.
        mPreferences.edit().putInt("profile_skin_color", newSkin).putInt("profile_ringtone", newRingtone)
                .putString("currentUserProfileText", text).apply();
        // Unlike UpdateTakenPicture, both uploads here send the internal profile_pic.jpg.
        String profileFile = saveProfileFile(), regId = mPreferences.getString("registration_id", "");
        // the text travels with the upload, the skin and ringtone with the profile too
        NetworkHandler.uploadImage(this, new Object(), profileFile, regId, newSkin, newRingtone);
        NetworkHandler.uploadProfileImage(this, mPreferences.getString("user_name", ""), mPreferences.getString("phone_number", ""),
                profileFile, regId, newSkin, newRingtone);
    }

    @Override
    public void onUserImageClick(boolean showPh) {
        openCamera();
    }

    /** -1 moves to the next skin. */
    @Override
    public void setAndSaveSkin(int savePref) {
        // Whatever skin the handler ends on is what gets stored, so -1 saves the next skin's
        // number.
        if (savePref == -1)
            mSkinsHandler.changeToNextSkin();
        else
            mSkinsHandler.setSkin(savePref);
        mPreferences.edit().putInt("profile_skin_color", mSkinsHandler.getCurrentSkin()).apply();
        // Every view that draws the skin is refreshed: the picture fragment, the camera and the
        // log only if they exist or are active, and both grids.
        mUserPictureFragment.setFabSkin();
        if (mCameraFragment != null)
            mCameraFragment.setUpCameraFragmentSkin();
        if (mLogFragment != null && mLogFragment.isLogActive())
            mLogFragment.changeToCurrentSkin();
        mFavouritesFragment.getSpeedDialAdapter().notifyDataSetChanged();
        mRecentsFragment.getSpeedDialAdapter().notifyDataSetChanged();
    }

    @Override
    public View getEditProfile() {
        return mEditProfile;
    }

    @Override
    public Bitmap getProfilePic() {
        return mProfilePic;
    }

    public int getCurrentSkin() {
        return mSkinsHandler.getCurrentSkin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result means the started screen has returned.
        startingActivity = false;
        // Cancelled screens, and results without data, change nothing.
        if (resultCode != RESULT_OK || data == null)
            return;
        // The switch starts from the current values, and each case overrides only what it returns.
        // Missing extras keep the current value. For example, a ringtone result of 5 leaves the
        // skin equal, so setAndSaveSkin is skipped, applies ringtone 5, then uploads both.
        int skin = getCurrentSkin();
        int ringtone = getRingtoneID();
        switch (requestCode) {
            case REQUEST_PICK_SKIN:
                skin = data.getIntExtra(CameraFragment.EXTRA_SKIN_COLOR, skin);
                break;
            case REQUEST_PICK_RINGTONE:
                ringtone = data.getIntExtra(CameraFragment.EXTRA_RINGTONE_ID, ringtone);
                break;
            case REQUEST_MENU:
                if (data.getBooleanExtra(MenuActivity.EXTRA_INTRO, false)) {
                    // The intro replaces the menu result. Its own result comes back later as
                    // REQUEST_INTRO, so nothing is uploaded now.
                    startActivityForResult(new Intent(this, CarouselActivity.class), SplashActivity.REQUEST_INTRO);
                    return;
                }
                skin = data.getIntExtra(MenuActivity.SKIN_COLOR, skin);
                ringtone = data.getIntExtra(MenuActivity.EXTRA_RINGTONE_ID, ringtone);
                break;
            case SplashActivity.REQUEST_INTRO:
                if (data.getBooleanExtra("extra_invite_all_contacts", false))
                    SplashActivity.inviteAllContacts(this);
                return;
            case CameraFragment.REQUEST_PICK_FROM_GALLERY:
                // UpdateTakenPicture does its own saving and uploading, so this case returns
                // before the shared update below.
                UpdateTakenPicture(readPicked(data.getData()), false);
                return;
            case REQUEST_PICK_CONTACT:
                callPickedContact(data.getData());
                return;
            default:
                return;
        }
        // Only the skin, ringtone and menu cases reach this point. The server update runs even
        // when neither value changed.
        if (skin != getCurrentSkin())
            setAndSaveSkin(skin);
        if (ringtone != getRingtoneID()) {
            mUserPictureFragment.setRingtoneByID(ringtone, false);
            mUserPictureFragment.setCurrentRingtoneId(ringtone);
        }
        UpdateServerWithSkinRingtoneText(skin, ringtone, mUserPictureFragment.getUserText());
    }

    /**
     * Copies the whole stream in 8 KB chunks. Any exception is logged and gives null, which
     * UpdateTakenPicture ignores.
     */
    private byte[] readPicked(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception ex) {
            Utils.LogTheError(this, "PicUpMainActivity", ex.toString(), ex.getStackTrace()[0].getLineNumber());
            return null;
        }
    }

    // ----- contacts -----

    /**
     * Called by each speed dial grid once its contacts are loaded: the lists are stored for the
     * next start and, once, the numbers are checked against the backend.
     */
    @Override
    public void finishedLoadingContacts() {
        // Runs on every report, from both grids; only the check below is limited to one run.
        ContactHandler.updateDatabase(this);
        if (mRegistrationCheckStarted)
            return;
        // Set on the UI thread before the thread starts, so the second grid's report returns
        // early.
        mRegistrationCheckStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                @SuppressWarnings("unchecked")
                Map<String, String> map = mContactHandler.getContactsRegisteredMap();
                mContactHandler.checkIfContactsAreRegister();
                m_ContactsRegisteredMap = map;
                m_IsCheckRegisteredMultiNumbersFinished = true;
            }
        }).start();
    }

    /**
     * After a call the call log changed: the lists are loaded again, the grids refreshed and the
     * numbers checked against the backend again.
     */
    public void informContactsMayChanged() {
        // Top contacts reload on the calling thread and recents on a worker; the grids refresh on
        // the UI thread after both.
        mContactHandler.loadTopContacts();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mContactHandler.getRecentContacts();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFavouritesFragment.onDataChanged();
                        mRecentsFragment.onDataChanged();
                        ContactHandler.updateDatabase(MainActivity.this);
                        mContactHandler.checkIfContactsAreRegister();
                    }
                });
            }
        }).start();
    }

    // ----- CallMaker -----

    /**
     * Marks whether the callee uses PicUp (from the registered-contacts map, keyed by the last 9
     * digits) and makes the PicUp call with the profile picture, skin and text.
     */
    @Override
    public void Call(ContactNumber contactNumber) {
        // This default is kept when the number cannot be parsed or has 9 characters or fewer.
        String isPicUpUser = "user_not_a_cell_phone";
        String number = SmsSender.parseNumberToCallLog(this, contactNumber.mNumber);
        // A parsed 0501234567 (10 characters), for example, gives the key 501234567.
        if (number != null && number.length() > 9) {
            String registered = m_ContactsRegisteredMap == null ? null
                    : m_ContactsRegisteredMap.get(number.substring(number.length() - 9));
            // Only the value "Yes" counts as registered; a missing key or a null map both give
            // user_not_on_picup.
            isPicUpUser = "Yes".equals(registered) ? "user_on_picup" : "user_not_on_picup";
        }
        // Stored globally before CallHandler starts the call.
        GlobalObject.getInstance().setIsPicUpUser(isPicUpUser);
        CallHandler.Call(this, mProfilePic, getCurrentSkin(), mPreferences.getString("phone_number", ""),
                contactNumber, true, mUserPictureFragment.getUserText());
    }

    /** Recents opens the call log; the dial pad and contact search open the phone's own. */
    @Override
    public void OpenPage(int whatToOpen) {
        // Recents stays inside the app: the log fragment is created on first use and refreshed on
        // later opens.
        if (whatToOpen == OPEN_RECENTS) {
            mLogFrame.setVisibility(View.VISIBLE);
            if (mLogFragment == null) {
                mLogFragment = LogFragment.create(this, mSkinsHandler);
                getFragmentManager().beginTransaction().add(R.id.logFrame, mLogFragment).commit();
            } else {
                mLogFragment.refreshList();
            }
            return;
        }
        Intent intent;
        // Code 1 opens the dial pad with an empty tel: URI, code 2 opens the phone-number picker,
        // and any other code sends ACTION_CALL_BUTTON.
        if (whatToOpen == OPEN_DIALER)
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
        else if (whatToOpen == OPEN_SEARCH)
            intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        else
            intent = new Intent(Intent.ACTION_CALL_BUTTON);
        try {
            // Set before starting so the pause that follows keeps the menus open.
            startingActivity = true;
            startActivityForResult(intent, REQUEST_PICK_CONTACT);
        } catch (ActivityNotFoundException ex) {
            Utils.LogTheError(this, "PicUpMainActivity", ex.toString(), ex.getStackTrace()[0].getLineNumber());
        }
    }

    private void callPickedContact(Uri uri) {
        // The projection order matches the column indexes 0, 1 and 2 read below, and only the
        // first row is called.
        Cursor cursor = getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor == null)
            return;
        if (cursor.moveToFirst())
            Call(new ContactNumber(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
        cursor.close();
    }

    /** Opens the contact's card in the phone book. */
    @Override
    public void OpenContactDetailsDialog(ContactNumber chosenContact) {
        // A negative ID has no phone-book card to open.
        if (chosenContact.getID() < 0)
            return;
        startingActivity = true;
        startActivity(new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, chosenContact.getID())));
    }

    @Override
    public void closeLog() {
        // Only hidden; the fragment is kept and refreshed by the next OpenPage.
        mLogFrame.setVisibility(View.GONE);
    }
}
