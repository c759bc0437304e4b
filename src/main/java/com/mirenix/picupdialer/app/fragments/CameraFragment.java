/*
 * Runs the camera screen. onCreateView inflates the layout, finds the views, wires the
 * switch-camera and gallery buttons, sizes the top band, then builds a CameraPreview and loads the
 * camera. A capture starts in onClickTakePicture or onLongClickTakePicture: the current picture
 * bytes are remembered, mPictureTakenLock goes to the preview, and a worker thread waits on that
 * lock until the bytes change before handing them to the host's UpdateTakenPicture on the UI
 * thread. The host activity must implement CameraFragmentCallbacks. It also drives pause and
 * resume, orientation changes and the vertical offsets of the bars through the public methods.
 */
package com.mirenix.picupdialer.app.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionButton;
import com.nineoldandroids.animation.Animator;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.CameraPreview;
import com.mirenix.picupdialer.app.util.SkinsHandler;
import com.mirenix.picupdialer.app.view.CircleButton;
import com.mirenix.picupdialer.utils.Utils;

import java.io.FileNotFoundException;

public class CameraFragment extends Fragment {

    /**
     * Request code for the gallery pick. The pick is started on the activity, so the activity's
     * result handler, not this fragment, receives it under this code.
     */
    public static final int REQUEST_PICK_FROM_GALLERY = 14;
    public static final int REQUEST_EDIT_RINGTONE = 21;
    public static final int REQUEST_EDIT_SKIN = 22;
    public static final String EXTRA_TAKEN_IMAGE = "TakenImage";
    public static final String EXTRA_SKIN_COLOR = "SkinColor";
    public static final String EXTRA_RINGTONE_ID = "RingtoneID";
    public static final String RECEIVE_EXTRA_CURRENT_IMAGE = "Image";
    /**
     * Tag for both Log output and Utils.LogTheError entries.
     */
    private static final String TAG = "PicUpCameraFragment";
    /**
     * Screen states read by showState and set by changeState; mCurrentState and mLastState start
     * at -1, which matches none of them, so showState changes nothing until a state has been set.
     */
    private static final int STATE_CAMERA = 0;
    private static final int STATE_PICTURE_CHANGED = 1;
    private static final int STATE_PREVIEW = 2;
    private SharedPreferences mPreferences;
    // current theme (skin)
    private int mCurrentSkin;
    private int mCurrentState = -1;
    private int mLastState = -1;
    private RelativeLayout mBottomLayout;
    private RelativeLayout mTopLayout;
    private FloatingActionButton mSwitchCamera;
    private CircleButton mRetakePicture;
    private String mUsername;
    private String mPhone;
    private String mRegId;
    private FrameLayout mPreview;
    private TextView mCountdownTimer;
    private CameraPreview mCameraPreview;
    private SkinsHandler mSkinsHandler;
    private ImageView takenImageView;
    /**
     * Decides, together with mLastState, which icon the retake button shows in STATE_PREVIEW.
     */
    private boolean isNewPicFromGallery = false;
    private boolean mIsCamera;
    private FloatingActionButton mChangePicture;
    private FloatingActionButton chooseFromGalley;
    // rotation vars ...
    private int rotationInDegrees;
    // end rotation vars...
    private CameraFragmentCallbacks mCallback;
    private Activity mActivity;
    /**
     * Runs on its own thread and blocks on mPictureTakenLock until the picture of this capture has
     * arrived, which another thread announces with notify on it. It then posts to the UI thread,
     * because the host activity's callback updates views.
     */
    private Runnable mPictureTakenRunnable = new Runnable() {
        public void run() {
            synchronized (mPictureTakenLock) {
                try {
                    // wait() must be called while holding the monitor, which is why it sits inside
                    // the synchronized block. The lock is released while waiting. A picture that
                    // arrived before this thread got here is not waited for.
                    while (mCameraPreview.getTakenPictureByte() == mPictureBeforeCapture)
                        mPictureTakenLock.wait();
                    // Posting is required because this runs on the worker thread. If the fragment
                    // was detached in the meantime getActivity() returns null, and the resulting
                    // NullPointerException lands in the handler below.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            mCallback.UpdateTakenPicture(mCameraPreview.getTakenPictureByte(), true);
                        }
                    });
                } catch (InterruptedException e) {
                    // Both handlers log the exception through Utils.LogTheError with the line
                    // number taken from the top stack frame; the thread then simply ends.
                    e.printStackTrace();
                    Utils.LogTheError(getActivity(), TAG, e.toString(), e.getStackTrace()[0]
                            .getLineNumber());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Utils.LogTheError(getActivity(), TAG, e.toString(), e.getStackTrace()[0]
                            .getLineNumber());
                }
            }
        }
    };
    /**
     * Created in onCreate, before onCreateView, so it exists before any capture; the same object
     * goes to takePicture and is waited on by the runnable.
     */
    private Object mPictureTakenLock;
    // The picture held before the latest capture began, to tell the new one from it.
    private byte[] mPictureBeforeCapture;
    private ViewGroup rootView;
    private int mCurrentRingtonePosition;
    private Bitmap mSelectedPicture;
    private byte[] mSelectedPictureByte;
    private int mCurrentRingtoneId;
    /**
     * Set when a rotation is built in STATE_CAMERA, so the first rotation seen in any other state
     * turns back to 0 degrees exactly once.
     */
    private boolean needToResetTakePicButton = false;
    private Object mOrientationLastState;
    private int mOrientationNextState;
    /**
     * End angle of the last rotation built, used as the start angle of the next one.
     */
    private int mDegrees;
    private int cameraFragmentExtraSpace;

    /**
     * Creating a new instance with respect of theme (SkinsHandler)
     */
    public static CameraFragment create(SkinsHandler skinsHandler, int extraSpace) {
        // setUpCameraFragmentSkin checks mSkinsHandler for null, so a fragment built without this
        // method still lays out, only without skin colours.
        CameraFragment cameraFragment = new CameraFragment();
        // set SkinsHandler instance
        cameraFragment.setSkinsHandler(skinsHandler);
        cameraFragment.setCameraFragmentExtraSpace(extraSpace);
        return cameraFragment;
    }

    public void setSkinsHandler(SkinsHandler skinsHandler) {
        this.mSkinsHandler = skinsHandler;
    }

    public void setCameraFragmentExtraSpace(int extraSpace) {
        this.cameraFragmentExtraSpace = extraSpace;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is usable here because onAttach has already run; the lock must exist
        // before any take-picture call.
        loadPreferences();
        mPictureTakenLock = new Object();
    }

    /**
     * Reads from rootView, so it must run after onCreateView has inflated it. bringToFront moves
     * the switch button to the end of its parent's drawing order, so it draws above the preview.
     */
    private void SetupViews() {
        mPreview = (FrameLayout) rootView.findViewById(R.id.camera_preview);
        mCountdownTimer = (TextView) rootView.findViewById(R.id.takePicText);
        mRetakePicture = (CircleButton) rootView.findViewById(R.id.retake_picture_button);
        mBottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottomLayout);
        mTopLayout = (RelativeLayout) rootView.findViewById(R.id.topLayout);
        mSwitchCamera = (FloatingActionButton) rootView.findViewById(R.id.switch_camera_button);
        mSwitchCamera.bringToFront();
        chooseFromGalley = (FloatingActionButton) rootView.findViewById(R.id.choose_gallery_button);
        chooseFromGalley.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                getActivity().startActivityForResult(photoPickerIntent, REQUEST_PICK_FROM_GALLERY);
            }
        });
        takenImageView = (ImageView) rootView.findViewById(R.id.edit_selected_image);
    }

    private void ShowStateParams(boolean isAnim) {
        showState(isAnim, mSwitchCamera);
    }

    /**
     * Sets enabled state, visibility, icons and animations from mCurrentState, with views[0] as
     * the main action button. STATE_CAMERA enables the views, hides retake and change buttons and
     * shows the camera preview. STATE_PICTURE_CHANGED disables the views and rotates them out when
     * isAnim is set.
     */
    private void showState(boolean isAnim, final View... views) {
        switch (mCurrentState) {
            case STATE_CAMERA:
                for (View v : views) {
                    v.setEnabled(true);
                    if (isAnim) {
                        YoYo.with(Techniques.RotateIn).playOn(v);
                    }
                }
                mRetakePicture.setVisibility(View.INVISIBLE);
                mChangePicture.setVisibility(View.INVISIBLE);
                mCameraPreview.showCameraPreview();
                ((CircleButton) views[0]).setImageDrawable(getResources().getDrawable(R.drawable
                        .take_picture_icon));
                YoYo.with(Techniques.RotateIn).withListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        views[0].setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                break;
            case STATE_PICTURE_CHANGED:
                for (View v : views) {
                    v.setEnabled(false);
                    if (isAnim) {
                        YoYo.with(Techniques.RotateOut).playOn(v);
                    }
                }
                YoYo.with(Techniques.RotateIn).withListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        for (final View v : views) {
                            v.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                break;
            // The retake icon depends on where the screen came from. After STATE_PICTURE_CHANGED
            // with a camera picture it shows the retake icon and hides the change button. After a
            // gallery picture it shows the back icon and also hides the change button. From any
            // other state it shows the back icon and leaves the change button visible.
            case STATE_PREVIEW: {
                mChangePicture.setVisibility(View.VISIBLE);
                mRetakePicture.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.BounceIn).playOn(mChangePicture);
                // check from where we came
                if ((mLastState == STATE_PICTURE_CHANGED) && !isNewPicFromGallery) {
                    mRetakePicture.setImageDrawable(getResources().getDrawable(R.drawable
                            .btn_retake));
                    mChangePicture.setVisibility(View.INVISIBLE);
                } else if ((mLastState == STATE_PICTURE_CHANGED) && isNewPicFromGallery) {
                    mRetakePicture.setImageDrawable(getResources().getDrawable(R.drawable
                            .back_btn));
                    mChangePicture.setVisibility(View.INVISIBLE);
                } else {
                    mRetakePicture.setImageDrawable(getResources().getDrawable(R.drawable
                            .back_btn));
                }
                views[0].setEnabled(true);
                ((CircleButton) views[0]).setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_action_next_item));
                if (isAnim) {
                    YoYo.with(Techniques.RotateIn).playOn(views[0]);
                }
                YoYo.with(Techniques.RotateIn).withListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        views[0].setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                break;
            }
        }
    }

    /**
     * Called when a fragment is first attached to its activity. onCreate(Bundle) will be called
     * after this.
     */
    @Override
    public void onAttach(Activity activity) {
        // Keeps the activity twice: as the callback target and as mActivity, which is later passed
        // to CameraPreview next to getActivity().
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            this.mCallback = (CameraFragmentCallbacks) activity;
            this.mActivity = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PictureFragmentCallbacks");
        }
    }

    private void loadPreferences() {
        // Each value defaults to an empty string when its key is absent; the three are handed to
        // CameraPreview in onCreateView.
        mPreferences = getActivity().getSharedPreferences("PicUpPreferences",
                Context.MODE_PRIVATE);
        mUsername = mPreferences.getString("user_name", "");
        mPhone = mPreferences.getString("phone_number", "");
        mRegId = mPreferences.getString("registration_id", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.camera_fragment, container, false);
        // Order matters: the views must be found before SetupSwitch and setTopLayoutHeight use
        // them, and mPreview and mCountdownTimer must exist before the CameraPreview is built.
        SetupViews();
        SetupSwitch();
        setTopLayoutHeight();
        mCameraPreview = new CameraPreview(mActivity, getActivity(), mPreview,
                mCountdownTimer, mUsername, mPhone, mRegId);
        mCameraPreview.loadCamera();
        setUpCameraFragmentSkin();
        return rootView;
    }

    /**
     * Height is half of what remains when a square the width of the screen is taken from its
     * height. For example, 1080 by 1920 gives (1920 - 1080) / 2 = 420, so the band is 420 px high
     * with a top margin of -420 px, pulling it up by its own height. The division is integer
     * division before the float conversion, so a difference of 841 also gives 420.
     */
    private void setTopLayoutHeight() {
        // set the layout height by formula (screenHeight - screenWidth) / 2
        int screenWidth = Utils.getScreenWidth(getActivity());
        int screenHeight = Utils.getScreenHeight(getActivity());

        Log.v(TAG, "screenWidth - " + screenWidth + ", screenHeight - " + screenHeight);
        float tempLayoutHeight = (screenHeight - screenWidth) / 2;
        int layoutHeight = (int) tempLayoutHeight;
        RelativeLayout.LayoutParams layoutParamsTopLayout = (RelativeLayout.LayoutParams)
                mTopLayout.getLayoutParams();
        Log.v(TAG, "layoutHeight - " + layoutHeight);
        layoutParamsTopLayout.height = layoutHeight;
        layoutParamsTopLayout.setMargins(0, -layoutHeight, 0, 0);
        mTopLayout.setLayoutParams(layoutParamsTopLayout);
    }

    public void setUpCameraFragmentSkin() {
        // Without a handler the default layout colours stay in place.
        if (mSkinsHandler != null) {
            mSkinsHandler.setGradientBackground(mBottomLayout, SkinsHandler.TRANSPARENCY_LEVEL_MEDIUM, false);
            mSkinsHandler.paintViewBackground(mTopLayout, true);
        }
    }

    private void SetupSwitch() {
        mSwitchCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCameraPreview.switchCamera();
            }
        });
    }

    /**
     * The previous state is kept so that STATE_PREVIEW in showState can pick the retake icon.
     */
    private void changeState(int state) {
        mLastState = mCurrentState;
        mCurrentState = state;
    }

    public void onClickTakePicture() {
        // The reference is stored before takePicture so the worker can tell the new picture apart.
        // The comparison is by reference, so any new array counts as a new picture even when its
        // bytes are equal.
        mPictureBeforeCapture = mCameraPreview.getTakenPictureByte();
        mCameraPreview.takePicture(false, mPictureTakenLock);
        new Thread(mPictureTakenRunnable).start();
    }

    /**
     * Differs from onClickTakePicture only in the true flag passed to takePicture.
     */
    public void onLongClickTakePicture() {
        mPictureBeforeCapture = mCameraPreview.getTakenPictureByte();
        mCameraPreview.takePicture(true, mPictureTakenLock);
        new Thread(mPictureTakenRunnable).start();
    }

    // Decodes image and scales it to reduce memory consumption
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. The stream
        // is opened again for the real decode because this pass consumes it.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream
                (selectedImage), null, o);

        // The new size we want to scale to
        final int REQUIRED_SIZE = 480;

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            // Halves while both halves stay at least 480. For example, 3264 by 2448 halves to 1632
            // by 1224 (scale 2), then to 816 by 612 (scale 4); 816 / 2 = 408 is below 480, so the
            // loop stops with scale 4. A 640 by 480 image stops at once with scale 1, as does a
            // failed bounds decode, which leaves the sizes at -1.
            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // inSampleSize 4 decodes every fourth pixel in each direction, so the example above yields
        // roughly 816 by 612. A missing file surfaces as FileNotFoundException from
        // openInputStream.
        o2.inSampleSize = scale;
        Bitmap finalBitmap = BitmapFactory.decodeStream(getActivity().getContentResolver()
                .openInputStream(selectedImage), null, o2);
        return finalBitmap;
    }

    public void onOrientationChanged(int newOrientation) {
        // Records the previous and new orientation before building the rotation for the new one.
        mOrientationLastState = mOrientationNextState;
        mOrientationNextState = newOrientation;
        rotate(mOrientationNextState);
    }

    private void rotate(int newRotation) {
        // Mapping 0 to 360 keeps the turn short: coming from -270, the rotation goes to -360, a 90
        // degree turn, instead of a 270 degree turn back to 0.
        if(newRotation == 0) {
            newRotation = 360;
        }
        if (mCurrentState == STATE_CAMERA) {
            // In camera state, builds a half-second rotation about the view centre from the last
            // end angle to the negated orientation, then remembers that angle. For example, from 0
            // with orientation 90 it goes 0 to -90, and the next rotation starts at -90.
            // setFillAfter keeps the end angle after the animation finishes.
            RotateAnimation anim = new RotateAnimation(mDegrees,
                    -newRotation, Animation.RELATIVE_TO_SELF,0.5f, Animation
                    .RELATIVE_TO_SELF,0.5f);
            mDegrees = -newRotation;
            anim.setDuration(500);
            anim.setFillAfter(true);
            needToResetTakePicButton = true;
        } else {
            if (needToResetTakePicButton) {
                // Turns back to 0 from the last angle, but records -newRotation as the new start
                // angle.
                RotateAnimation anim = new RotateAnimation(mDegrees,
                        0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                mDegrees = -newRotation;
                anim.setDuration(500);
                anim.setFillAfter(true);
                needToResetTakePicButton = false;
            }
        }
    }

    public void triggerOnPause() {
        // Null check covers calls made before onCreateView has built the preview. Detection is
        // stopped before the camera is closed.
        if (mCameraPreview != null) {
            mCameraPreview.stopDetection();
            mCameraPreview.closeCamera();
        }
    }

    public void triggerOnResume() {
        // Reverse of triggerOnPause: detection starts first, then the camera.
        if (mCameraPreview != null) {
            mCameraPreview.startDetection();
            mCameraPreview.startCamera();
        }
    }

    public void setBottomLayoutTranslationY(float translationY) {
        // Translation moves the drawn view without changing its layout, so neighbouring views stay
        // where they are.
        mBottomLayout.setTranslationY(translationY);
    }

    public void  setSwitchCameraTranslationY(float transY) {
        mSwitchCamera.setTranslationY(transY);
    }

    public void setGalleyTranslationY(float transY) {
        chooseFromGalley.setTranslationY(transY);
    }

    public float getBottomLayoutHeight() {
        // Height in pixels as a float; it is 0 until the view has been laid out.
        return mBottomLayout.getHeight();
    }

    public float getBottomLayoutTranslationY() {
        return mBottomLayout.getTranslationY();
    }

    public void setTopLayoutTranslationY(float transY) {
        mTopLayout.setTranslationY(transY);
    }

    public void setCountdownTimerTranslationY(float transY) {
        mCountdownTimer.setTranslationY(transY);
    }

    /**
     * Callbacks the host activity must implement to receive the taken picture.
     */
    public interface CameraFragmentCallbacks {
        /**
         * Called on the UI thread with the new picture bytes; this class always passes true for
         * needToSnap.
         */
        void UpdateTakenPicture(byte[] picByte, boolean needToSnap);
        int getRingtoneID();
    }

}
