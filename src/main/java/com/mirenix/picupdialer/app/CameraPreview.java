/*
 * Shows a live camera preview in a frame and takes a still picture, either at once or after a
 * visible three-second countdown. loadCamera adds the view to the frame and opens the camera. The
 * holder's surface callback and startCamera both lead into surfaceCreated, which attaches the
 * preview only when a camera and a valid surface both exist. An orientation listener, switched on
 * through startDetection, keeps the device angle rounded to a multiple of 90, and snap writes that
 * angle as the picture rotation. The picture bytes go into mTakenPicture, and the waiter on the
 * caller's lock is woken from the main looper so it can read them through getTakenPictureByte.
 */
package com.mirenix.picupdialer.app;

import android.app.Activity;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Owns the camera and its preview surface inside the given frame. A taken picture is kept as JPEG
 * bytes and announced by notifyAll on the lock passed to takePicture.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "PicUpCameraPreview";
    /**
     * Length of the long-click countdown; takePicture multiplies it by 1000 for the timer and
     * ticks once a second.
     */
    private static final int COUNTDOWN_SECONDS = 3;

    private Activity mActivity;
    private FrameLayout mPreview;
    private TextView mCountdown;
    private Camera mCamera;
    /**
     * The value passed to Camera.open. loadCamera sets it to CAMERA_FACING_BACK when the device
     * reports fewer than two cameras, and switchCamera flips it between the two constants.
     */
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * The last JPEG handed to the picture callback. It is null until the first picture arrives,
     * and each later picture replaces it.
     */
    private byte[] mTakenPicture;
    /**
     * Device angle rounded to 0, 90, 180 or 270 by the orientation listener; it stays 0 until the
     * listener reports.
     */
    private int mOrientation;
    private OrientationEventListener mOrientationListener;

    public CameraPreview(Activity activity, Activity context, FrameLayout preview, TextView countdown,
                         String userName, String phone, String regId) {
        super(context);
        mActivity = activity;
        mPreview = preview;
        mCountdown = countdown;
        getHolder().addCallback(this);
        mOrientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN)
                    return;
                // Rounds to the nearest right angle. For example, 50 gives (95 / 90) * 90 = 90, 44
                // gives 0, and 320 gives 360, which % 360 folds back to 0.
                int rounded = ((orientation + 45) / 90 * 90) % 360;
                // The activity is told only when the rounded angle changes, not on every sensor
                // reading.
                if (rounded != mOrientation) {
                    mOrientation = rounded;
                    if (mActivity instanceof OrientationHandler)
                        ((OrientationHandler) mActivity).onOrientationChanged(rounded);
                }
            }
        };
    }

    /** Opens the front camera (the back one when there is none) and puts the preview in the frame. */
    public void loadCamera() {
        if (Camera.getNumberOfCameras() < 2)
            mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The view joins the frame before the camera opens, so the surface can be created and
        // surfaceCreated can attach the preview.
        mPreview.addView(this);
        startCamera();
    }

    public void startCamera() {
        // A second call while the camera is held does nothing; closeCamera must clear mCamera
        // before the camera can be opened again.
        if (mCamera != null)
            return;
        try {
            mCamera = Camera.open(mCameraId);
            // If the surface already exists, its creation callback will not come again, so the
            // preview is attached here directly.
            if (getHolder().getSurface() != null && getHolder().getSurface().isValid())
                surfaceCreated(getHolder());
        } catch (RuntimeException e) {
            // Camera.open throws a RuntimeException when the camera cannot be opened. mCamera then
            // stays null, so snap and showCameraPreview do nothing.
            Log.e(TAG, "cannot open camera " + mCameraId, e);
        }
    }

    public void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // Cleared so that a later startCamera opens the camera again.
            mCamera = null;
        }
    }

    public void switchCamera() {
        // The held camera is released before the other one is opened.
        closeCamera();
        mCameraId = mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        startCamera();
    }

    /** Shows the live preview again after a picture was taken. */
    public void showCameraPreview() {
        setVisibility(View.VISIBLE);
        // Without an open camera only the view is made visible.
        if (mCamera != null)
            mCamera.startPreview();
    }

    /** A long click takes the picture after a countdown shown in the countdown view. */
    public void takePicture(boolean longClick, final Object lock) {
        // A plain click snaps at once, with no countdown.
        if (!longClick) {
            snap(lock);
            return;
        }
        mCountdown.setVisibility(View.VISIBLE);
        new CountDownTimer(COUNTDOWN_SECONDS * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds the remaining time up, so the display counts 3, 2, 1. For example, 1500
                // ms left shows (1500 + 999) / 1000 = 2.
                mCountdown.setText(String.valueOf((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                // Clears the digit; the countdown view itself stays visible.
                mCountdown.setText("");
                snap(lock);
            }
        }.start();
    }

    private void snap(final Object lock) {
        // With no open camera, nothing is taken and the lock is not notified.
        if (mCamera == null)
            return;
        Camera.Parameters parameters = mCamera.getParameters();
        // Records the last rounded device angle as the picture's rotation before the shot.
        parameters.setRotation(mOrientation);
        mCamera.setParameters(parameters);
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                mTakenPicture = data;
                // The waiting thread starts after takePicture returns, so it is woken from the
                // main loop rather than from inside this call.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                });
            }
        });
    }

    public byte[] getTakenPictureByte() {
        return mTakenPicture;
    }

    public void startDetection() {
        // The listener is switched on only when the device can detect orientation; stopDetection
        // switches it off in either case.
        if (mOrientationListener.canDetectOrientation())
            mOrientationListener.enable();
    }

    public void stopDetection() {
        mOrientationListener.disable();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Called both by the holder and by startCamera; without an open camera there is nothing to
        // attach.
        if (mCamera == null)
            return;
        try {
            // The display must be set before startPreview. A failure is logged and leaves the
            // preview off.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "cannot start preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
