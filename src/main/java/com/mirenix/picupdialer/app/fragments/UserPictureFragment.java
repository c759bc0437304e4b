/*
 * Shows the user's profile picture with a floating action menu for choosing a ringtone, a skin and
 * a profile message, plus buttons that open the settings screen. create() stores the injected
 * state before any view exists. onCreateView then finds the views, wires every listener, builds
 * the ringtone player, fills the message box and applies the picture, in that order, because each
 * later step reads fields the earlier ones filled. Opening the menu records the ringtone, skin and
 * text. Closing it compares the current values with that record and reports any change to the host
 * activity through PictureFragmentCallbacks, which onAttach requires the host to implement. Most
 * visual changes go through fadeView and Handler callbacks posted on the main thread, and the
 * in-progress flags let the host see what is being edited.
 */
package com.mirenix.picupdialer.app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.MainActivity;
import com.mirenix.picupdialer.app.MenuActivity;
import com.mirenix.picupdialer.app.PickRingtoneActivity;
import com.mirenix.picupdialer.app.PickSkinActivity;
import com.mirenix.picupdialer.app.util.CustomFontsLoader;
import com.mirenix.picupdialer.app.util.OnSwipeTouchListener;
import com.mirenix.picupdialer.app.util.RingtoneHandler;
import com.mirenix.picupdialer.app.util.SkinsHandler;
import com.mirenix.picupdialer.utils.MixPanel;
import com.mirenix.picupdialer.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.ByteArrayOutputStream;

public class UserPictureFragment extends Fragment {
    /**
     * The setters only store values, so this factory can run before the fragment is attached or
     * has a view; setPreferences calls edit() on the given preferences, so a null preferences
     * object throws here with a NullPointerException.
     */
    public static UserPictureFragment create(Bitmap profilePic, SkinsHandler mSkinsHandler,
                                             RelativeLayout layoutForSnackBar, boolean showPlaceholder,
                                             SharedPreferences sharedPreferences,int currentRingtoneID, String profileText) {
        UserPictureFragment fragment = new UserPictureFragment();
        fragment.setUserPicBitmap(profilePic);
        fragment.setLayoutForSnackBar(layoutForSnackBar);
        fragment.setSkinsHandler(mSkinsHandler);
        fragment.setShowPlaceHolder(showPlaceholder);
        fragment.setPreferences(sharedPreferences);
        fragment.setCurrentRingtoneId(currentRingtoneID);
        fragment.setUserText(profileText);
        return fragment;
    }

    public void setUserText(String profileText) {
        mProfileText = profileText;
    }

    public void setCurrentRingtoneId(int currentRingtoneID) {
        mCurrentRingtoneId = currentRingtoneID;
    }

    public void setPreferences(SharedPreferences sharedPreferences) {
        // Only the Editor is kept; every local save in this class goes through it with apply(),
        // under the keys "currentUserProfileText" and "profile_ringtone".
        mPreferencesEditor = sharedPreferences.edit();
    }

    public void setShowPlaceHolder(boolean showPlaceholder) {
        mShowPlaceHolder = showPlaceholder;
    }

    public void setLayoutForSnackBar(RelativeLayout layoutForSnackBar) {
        mLayoutForSnackBar = layoutForSnackBar;
    }

    public void setUserPicBitmap(Bitmap userPicBitmap) {
        mUserPicBitmap = userPicBitmap;
    }

    public void setSkinsHandler(SkinsHandler mSkinsHandler) {
        this.mSkinsHandler = mSkinsHandler;
    }

    /**
     * Fade time for both translucent layers: the full-screen dimming view shown while the menu is
     * open, and the strip behind the collapsed message.
     */
    private static final int WHITE_BACKGROUND_ANIMATION_TIME = 300;   // ms
    /**
     * Target alpha of the dimming view while the menu is open; the close path animates from this
     * value back to 0.
     */
    private static final float WHITE_BACKGROUND_ALPHA = 0.5f;
    /**
     * Target alpha of the strip drawn behind the message once it is collapsed to display mode.
     */
    private static final float WHITE_BACKGROUND_INPUT_TEXT_ALPHA = 0.2f;
    private static final String TAG = "PicUpMainActivity";

    private String[] songsNamesArray;

    private View whiteTransparentBackground;
    private View whiteTransparentInputText;
    private FloatingActionMenu floatingMenu;
    /**
     * True while the host shows a placeholder instead of a real picture; setImage turns it off for
     * good, after which hidePlaceHolderText and showPlaceHolderText do nothing.
     */
    private Boolean mShowPlaceHolder = false;

    private FloatingActionButton mMenuRingtone,mMenuSkin;
    private ImageView doneButton;
    private FloatingActionButton mMenuSettings;
    private ImageView mSettingsButton;
    private FloatingActionButton mMenuText;
    private MaterialEditText mInputText;
    private ImageView userPicImageView;
    private Bitmap mUserPicBitmap;
    /**
     * Assigned in onCreateView; SetupViews reads it to find every child view, so it must be set
     * before SetupViews runs.
     */
    private static ViewGroup rootView;
    private TextView placeHolderTextView;
    private SkinsHandler mSkinsHandler;
    private PictureFragmentCallbacks mCallback;
    /**
     * Built in SetupRingtoneHandler from mCurrentRingtoneId; the source of the ringtone id and of
     * the list position used to pick a song title.
     */
    private RingtoneHandler mRingtoneHandler;
    /**
     * False until the first ringtone tap after the menu closes; that tap starts playback, and
     * later taps skip to the next song. The close path sets it back to false.
     */
    private boolean playNext = false;
    /**
     * Created on a ringtone tap when no song snackbar is showing; later taps only change its title
     * and icon.
     */
    private Snackbar songSnackBar;
    /**
     * This instance shows the song snackbar inside mLayoutForSnackBar, while closing is done
     * through the static SnackbarManager.dismiss().
     */
    final SnackbarManager m_SnackbarManager = new SnackbarManager();
    private static final int INPUT_TEXT_ANIMATION_TIME = 400;
    private static final int TOGGLE_ANIMATION_TIME = 300;
    private TextView ringtonesText;
    private RelativeLayout mLayoutForSnackBar;
    private String mPrevText;
    private SharedPreferences.Editor mPreferencesEditor;
    private String mProfileText;
    private int mCurrentRingtoneId;
    /**
     * mPrevRingtone, m_PrevSkin and mPrevText are taken when the menu opens, or again when the
     * text button is pressed while the song snackbar shows; the close path compares against them.
     */
    private int mPrevRingtone;
    private int m_PrevSkin;
    /**
     * Counts skin taps; every fifth tap also opens PickSkinActivity and resets the count. It is
     * never reset when the menu closes, so taps from earlier menu sessions still count.
     */
    private int clickCounter = 0;
    private ImageView setProfileBubble;
    private static TextView setProfileText;
    /**
     * Top margin the picture had before a click animated it to 0; moveProfilePicUp animates back
     * to this value.
     */
    private int profilePicInitialTopMargin = 0;
    /**
     * Set when a picture click hid the message, so that moveProfilePicUp fades the message and its
     * strip back in exactly once.
     */
    private boolean showInputTextWhenPicMovesUp = false;

    /**
     * Non-null only from afterPictureChangeActions until the next closeProfileText;
     * closeProfileText uses this null test to decide whether the hint is still showing.
     */
    private ObjectAnimator mHideProfileTextBubble = null,mHideProfileText = null;
    /**
     * Menu scale animators built in afterPictureChangeActions; closeProfileText starts the two
     * Show animators only after mHideProfileText was non-null, which means these fields are
     * already assigned by then.
     */
    public ObjectAnimator scaleXAnimHide, scaleXAnimShow, scaleYAnimHide, scaleYAnimShow;
    private boolean mIsTextChangeInProgress = false;
    private boolean mIsRingtoneChangeInProgress = false;
    /**
     * Together with the two flags above, exposed to the host through the getters below. It is set
     * true when the menu opens or when the text button is pressed while the song snackbar shows,
     * and false when the menu closes. Back press, the done button, closeAll and onCreateView clear
     * all of these flags.
     */
    private boolean mIsMagicStickOpen = false;
    /**
     * Set true only around the floatingMenu.toggle call in the text button handler, so that a
     * close reported during that call keeps the dimming view for the text editor.
     */
    private boolean mTextClickedInsideRingtone = false;

    public boolean IsTextChangeInProgress()
    {
        return mIsTextChangeInProgress;
    }
    public boolean IsRingtoneChangeInProgress()
    {
        return mIsRingtoneChangeInProgress;
    }
    public boolean IsMagicStickOpen()
    {
        return mIsMagicStickOpen;
    }

    /**
     * After 300 ms, clears the three edit flags and simulates a tap on the dimming view. That tap
     * runs its listener, which hides the profile hint and collapses an open message editor.
     */
    public void backPressedOnActivity() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsMagicStickOpen = false;
                mIsTextChangeInProgress = false;
                mIsRingtoneChangeInProgress = false;
                whiteTransparentBackground.performClick();
            }
        }, 300);
    }

    /**
     * Contract the host activity must implement. UpdateServerWithSkinRingtoneText receives all
     * three current values whenever any of them changed. onUserImageClick is told whether the
     * placeholder was visible. getEditProfile returns a host view that this fragment disables and
     * fades while editing, and getProfilePic is compressed and sent to MenuActivity while in
     * placeholder mode.
     */
    public interface PictureFragmentCallbacks {
        void UpdateServerWithSkinRingtoneText(int newSkin, int newRingtone, String text);

        void onUserImageClick(boolean showPh);

        void setAndSaveSkin(int savePref);

        View getEditProfile();

        Bitmap getProfilePic();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = (ViewGroup) inflater.inflate(
                R.layout.user_image_fragment, container, false);

        // Song titles are looked up by the ringtone handler's current position, so this array's
        // order must match that position numbering.
        songsNamesArray = this.getResources().getStringArray(R.array.songsNames);

        // SetupViews must come first because every later step reads the views it finds.
        // setupUserInput must come before setProfilePic, because setProfilePic checks the message
        // text to decide the placeholder's alpha.
        SetupViews();

        SetupActionMenu();

        // Uses mCurrentRingtoneId as set by create, replacing it with the default ringtone when it
        // is 0 or unknown.
        SetupRingtoneHandler();

        setupUserInput();

        setProfilePic();

        mIsTextChangeInProgress = false;
        mIsRingtoneChangeInProgress = false;
        mIsMagicStickOpen = false;
        mTextClickedInsideRingtone = false;
        mTextClickedInsideRingtone = false;

        // Only on XXHIGH-density screens without a permanent menu key, the dimming view is made
        // 13% shorter. The dimension in pixels is divided by density to get dp; for example, 540
        // dp becomes 540 - (int)(70.2) = 470 dp, which is converted back to pixels.
        if(Utils.getDeviceDPI(getActivity()) == DisplayMetrics.DENSITY_XXHIGH)
        {
            boolean hasMenuKey = ViewConfiguration.get(getActivity()).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            if(!hasMenuKey)
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) whiteTransparentBackground.getLayoutParams();
                int dp540 = (int)(getResources().getDimension(R.dimen.user_image_whiteTransparent_height) / getResources().getDisplayMetrics().density);
                params.height = Utils.convertDPItoPixels(getActivity(), dp540 - (int)(dp540 * 0.13));
                whiteTransparentBackground.setLayoutParams(params);
            }
        }

        return rootView;
    }

    public void hidePlaceHolderText()
    {
        // Animates only in placeholder mode with an empty message; with text present,
        // setProfilePic already left the placeholder at alpha 0.
        if(mShowPlaceHolder && mInputText.getText().toString().isEmpty()) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(placeHolderTextView, "alpha", 1f, 0f);
            anim.setDuration(300);
            anim.start();
        }
    }

    public void showPlaceHolderText()
    {
        if(mShowPlaceHolder && mInputText.getText().toString().isEmpty()) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(placeHolderTextView, "alpha", 0f, 1f);
            anim.setDuration(300);
            anim.start();
        }
    }

    private void setProfilePic()
    {
        // In placeholder mode the placeholder stays VISIBLE and only its alpha changes, and the
        // picture sits at top margin 0. setImage later moves the picture to -60 dp once a real
        // picture arrives.
        if(mShowPlaceHolder)
        {
            // Hide the placeholder text when the user already has text
            if(mInputText.getText().toString().isEmpty())
                placeHolderTextView.setAlpha(1.0f);
            else
                placeHolderTextView.setAlpha(0.0f);

            RelativeLayout.LayoutParams profilePicLayoutParams = (RelativeLayout.LayoutParams) userPicImageView.getLayoutParams();
            profilePicLayoutParams.topMargin = 0;
            userPicImageView.setLayoutParams(profilePicLayoutParams);
        }
        else
            placeHolderTextView.setVisibility(View.INVISIBLE);

        userPicImageView.setImageBitmap(mUserPicBitmap);

        // Every picture tap first hides the profile hint. The placeholder's visibility, not its
        // alpha, picks the branch, so a placeholder faded to alpha 0 still counts as showing. In
        // the other branch the host is told false, the current top margin is saved, and the
        // picture slides to margin 0 over 250 ms.
        userPicImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeProfileText();
                if(placeHolderTextView.getVisibility() == View.VISIBLE)
                    mCallback.onUserImageClick(true);
                else {
                    mCallback.onUserImageClick(false);
                    // The same params object is changed on each animation frame and requestLayout
                    // is called, so setLayoutParams is not needed.
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userPicImageView.getLayoutParams();
                    profilePicInitialTopMargin = params.topMargin;
                    ValueAnimator animator = ValueAnimator.ofInt(params.topMargin, 0);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                            userPicImageView.requestLayout();
                        }
                    });
                    animator.setDuration(250);
                    animator.start();

                    // A visible message and its strip are faded out, and the flag tells
                    // moveProfilePicUp to bring them back.
                    if(mInputText.getVisibility() == View.VISIBLE) {
                        showInputTextWhenPicMovesUp = true;
                        fadeView(mInputText, false, 250);
                        ObjectAnimator anim = ObjectAnimator.ofFloat(whiteTransparentInputText, "alpha", WHITE_BACKGROUND_INPUT_TEXT_ALPHA, 0f);
                        anim.setDuration(WHITE_BACKGROUND_ANIMATION_TIME);
                        anim.start();
                    }
                }
            }
        });
    }

    private void SetupViews() {
        userPicImageView = (ImageView) rootView.findViewById(R.id.profilePicture);

        whiteTransparentBackground = rootView.findViewById(R.id.whiteTransparentBackground);

        placeHolderTextView = (TextView) rootView.findViewById(R.id.placeholderText);
        placeHolderTextView.setTypeface(CustomFontsLoader.getTypeface(getActivity(), CustomFontsLoader.ROBOTO));

        floatingMenu = (FloatingActionMenu) rootView.findViewById(R.id.floatingMenu);

        mMenuRingtone = (FloatingActionButton) rootView.findViewById(R.id.menu_ringtone);
        mMenuSkin = (FloatingActionButton) rootView.findViewById(R.id.menu_skin);

        doneButton = (ImageView) rootView.findViewById(R.id.doneButton);

        mMenuSettings = (FloatingActionButton) rootView.findViewById(R.id.menu_settings);
        mSettingsButton = (ImageView) rootView.findViewById(R.id.settings);

        setProfileText = (TextView) rootView.findViewById(R.id.setProfileText);
        // The hint text starts fully transparent; afterPictureChangeActions fades it in.
        setProfileText.bringToFront();
        setProfileText.setAlpha(0f);

        setProfileBubble = (ImageView) rootView.findViewById(R.id.setProfileBubble);

        mMenuText = (FloatingActionButton) rootView.findViewById(R.id.menu_text);

        mInputText = (MaterialEditText) rootView.findViewById(R.id.input_user_text);
        mInputText.bringToFront();

        whiteTransparentInputText = rootView.findViewById(R.id.whiteTransparentInputText);
    }

    private void SetupActionMenu() {
        // Applies the skin to the menu buttons before any listener runs; if no SkinsHandler was
        // injected, the activity is recreated instead.
        setFabSkin();

        // A tap on the dimming view ends message editing; back press and the done button reach
        // this same path through performClick.
        whiteTransparentBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeProfileText();
                setInputTextVisibility(false);
            }
        });

        // Central open and close handling. Opening dims the screen and records the current
        // ringtone, skin and text. Closing restores the buttons, stops the ringtone preview, hides
        // the snackbar and explanation text, and reports or saves whatever changed since the
        // record was taken.
        floatingMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                closeProfileText();
                // The hint text and bubble are hidden at once on both open and close, without
                // waiting for closeProfileText's fade.
                setProfileText.setVisibility(View.INVISIBLE);
                setProfileBubble.setVisibility(View.INVISIBLE);
                if (opened) { //menu is open
                    mIsMagicStickOpen = true;
                    hidePlaceHolderText();
                    fadeView(mSettingsButton, false, 300);
                    whiteTransparentBackground.setVisibility(View.VISIBLE);
                    ObjectAnimator anim = ObjectAnimator.ofFloat(whiteTransparentBackground, "alpha", 0f, WHITE_BACKGROUND_ALPHA);
                    anim.setDuration(WHITE_BACKGROUND_ANIMATION_TIME);
                    anim.start();
                    // Baseline for the comparison made when the menu closes.
                    mPrevRingtone = mCurrentRingtoneId;
                    m_PrevSkin = mSkinsHandler.getCurrentSkin();
                    mPrevText = getUserText();
                } else {//menu is close
                    mIsMagicStickOpen = false;
                    // While the text editor is open, the placeholder stays hidden so it does not
                    // show through the editor.
                    if(!mIsTextChangeInProgress)
                        showPlaceHolderText();
                    fadeView(mSettingsButton, true, 300);
                    // The host's edit-profile view is re-enabled, and faded back in if its alpha
                    // is anything other than 1.
                    mCallback.getEditProfile().setEnabled(true);
                    if(mCallback.getEditProfile().getAlpha() != 1.0f)
                        fadeView(mCallback.getEditProfile(), true, 300);

                    // The dimming view is set to GONE only when its fade ends, so it keeps
                    // catching taps until then.
                    if(!mTextClickedInsideRingtone) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(whiteTransparentBackground, "alpha", WHITE_BACKGROUND_ALPHA, 0f);
                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                whiteTransparentBackground.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        anim.setDuration(WHITE_BACKGROUND_ANIMATION_TIME);
                        anim.start();
                    }

                    mRingtoneHandler.pause();
                    SnackbarManager.dismiss();

                    View editProfile = mCallback.getEditProfile();
                    if (editProfile.getVisibility() != View.VISIBLE)
                        fadeView(editProfile, true, 500);

                    if (doneButton.getVisibility() == View.VISIBLE)
                        fadeView(doneButton, false, 300);
                    // A message that was hidden while the ringtone snackbar showed, but still has
                    // text, is faded back in with its strip.
                    if(mInputText.getVisibility() != View.VISIBLE && !mInputText.getText().toString().isEmpty()) {
                        fadeView(mInputText, true, 300);
                        ObjectAnimator whiteTransparentInputTextAnim = ObjectAnimator.ofFloat(whiteTransparentInputText, "alpha", 0f, WHITE_BACKGROUND_INPUT_TEXT_ALPHA);
                        whiteTransparentInputTextAnim.setDuration(WHITE_BACKGROUND_ANIMATION_TIME);
                        whiteTransparentInputTextAnim.start();
                    }

                    // ringtonesText stays null until the first snackbar is built; it fades out
                    // only if it is fully shown (alpha 1).
                    if (ringtonesText != null && ringtonesText.getAlpha() == 1) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(ringtonesText, "alpha", 1f, 0f);
                        anim.setDuration(TOGGLE_ANIMATION_TIME);
                        anim.start();
                    }
                    playNext = false;

                    String currentText = mInputText.getText().toString();
                    // Any single difference sends all three current values to the host in one
                    // update, then logs one event for each item that changed. For example, if only
                    // the skin changed, there is one update call and only "Skin updated" is
                    // tracked.
                    if (!mPrevText.equals(currentText) || mPrevRingtone != mCurrentRingtoneId || m_PrevSkin != mSkinsHandler.getCurrentSkin()) {
                        mCallback.UpdateServerWithSkinRingtoneText(mSkinsHandler.getCurrentSkin(),mCurrentRingtoneId,currentText);
                        Log.v(TAG, "setOnMenuToggleListener");

                        if(!mPrevText.equals(currentText))
                            MixPanel.Track("Text updated");

                        if (mPrevRingtone != mCurrentRingtoneId)
                            MixPanel.Track("Ringtone updated");

                        if (m_PrevSkin != mSkinsHandler.getCurrentSkin())
                            MixPanel.Track("Skin updated");
                    }
                    // The text is saved locally only when it changed, and the baseline is moved to
                    // it so the same text is not saved twice.
                    if(!mPrevText.equals(currentText)) {
                        mPreferencesEditor.putString("currentUserProfileText", currentText).apply();
                        mPrevText = currentText;
                        Log.v(TAG, "Saved text - " + currentText);
                    }
                }
            }
        });

        // First tap after the menu closes starts the current ringtone; later taps advance to the
        // next one. The id and list position are then read back from the handler. The icon is
        // changed only when nothing was playing before this tap.
        mMenuRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeProfileText();
                mIsRingtoneChangeInProgress = true;
                boolean changePlayingIcon = false;
                if (!playNext) {
                    changePlayingIcon = true;
                    mRingtoneHandler.play();
                    playNext = true;
                } else {
                    if (mRingtoneHandler.isPlaying() == false)
                        changePlayingIcon = true;

                    mRingtoneHandler.nextSong();
                }

                mCurrentRingtoneId = mRingtoneHandler.getCurrentRingtoneId();
                final int currentRingtonePosition = mRingtoneHandler.getCurrentRingtonePosition();

                // With a snackbar already showing, only its title and icon change; otherwise a new
                // snackbar is built, and the message editor and edit-profile view are cleared out
                // of the way.
                if (songSnackBar != null && songSnackBar.isShowing()) {
                    songSnackBar.text(songsNamesArray[currentRingtonePosition], true);
                    if (changePlayingIcon) {
                        songSnackBar.setImage(getResources().getDrawable(R.drawable.play), getResources().getDrawable(R.drawable.pause));
                    }
                } else {
                    // The text button is disabled for 1000 ms while the snackbar appears. Posts
                    // are staggered: the explanation text fades in at 200 ms, the snackbar appears
                    // at 300 ms, and the text button is re-enabled at 1000 ms.
                    mMenuText.setEnabled(false);

                    songSnackBar = Snackbar.with(getActivity());
                    songSnackBar.bringToFront();
                    mMenuText.setEnabled(false);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMenuText.setEnabled(true);
                        }
                    }, 1000);

                    Handler handler_text = new Handler();
                    handler_text.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Indefinite duration with swipe-to-dismiss off, so the snackbar stays
                            // until the menu closes, and swipes are left to the touch listener set
                            // below.
                            m_SnackbarManager.show(songSnackBar.text(songsNamesArray[currentRingtonePosition], true).margin(15, 15)
                                    .backgroundDrawable(R.drawable.custom_shape)
                                    .setImage(null, getResources().getDrawable(R.drawable.pause))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .swipeToDismiss(false), mLayoutForSnackBar);
                        }
                    }, 300);


                    Handler handler_explenation = new Handler();
                    handler_explenation.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Looked up in the activity's view hierarchy, not in this fragment's
                            // root, so the view must live in the host layout.
                            ringtonesText = (TextView) getActivity().findViewById(R.id.ringtoneExplanation);

                            ObjectAnimator anim = ObjectAnimator.ofFloat(ringtonesText, "alpha", 0f, 1f);
                            anim.setDuration(300);
                            anim.start();

                            ringtonesText.bringToFront();
                        }
                    }, 200);

                    // The host's edit-profile view is disabled and faded, and the done button is
                    // shown, so the only way out is done, the dimming view or a menu close.
                    mCallback.getEditProfile().setEnabled(false);
                    fadeView(mCallback.getEditProfile(), false, 300);

                    fadeView(doneButton, true, 300);

                    if (mInputText.getVisibility() == View.VISIBLE) {
                        fadeView(mInputText, false, 300);
                        ObjectAnimator anim = ObjectAnimator.ofFloat(whiteTransparentInputText, "alpha", WHITE_BACKGROUND_INPUT_TEXT_ALPHA, 0f);
                        anim.setDuration(WHITE_BACKGROUND_ANIMATION_TIME);
                        anim.start();
                    }
                }

                // The ringtone is saved locally on every tap, but the server update waits for the
                // menu to close.
                mPreferencesEditor.putInt("profile_ringtone", mCurrentRingtoneId);
                mPreferencesEditor.apply();


                // Replaced on every tap. A tap on the snackbar toggles pause and play and swaps
                // its icons. Swiping right or left moves to the next or previous song, updates the
                // title, and saves the new id locally right away.
                songSnackBar.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
                    @Override
                    public void onClick() {
                        if (mRingtoneHandler.isPlaying()) {
                            songSnackBar.setImage(getResources().getDrawable(R.drawable.pause), getResources().getDrawable(R.drawable.play));
                            mRingtoneHandler.pause();
                        } else {
                            songSnackBar.setImage(getResources().getDrawable(R.drawable.play), getResources().getDrawable(R.drawable.pause));
                            mRingtoneHandler.play();
                        }
                    }

                    @Override
                    public void onSwipeRight() {
                        if (mRingtoneHandler.isPlaying()==false) {
                            songSnackBar.setImage(getResources().getDrawable(R.drawable.play), getResources().getDrawable(R.drawable.pause));
                        }

                        mRingtoneHandler.nextSong();

                        mCurrentRingtoneId = mRingtoneHandler.getCurrentRingtoneId();
                        final int currentRingtonePosition = mRingtoneHandler.getCurrentRingtonePosition();
                        songSnackBar.text(songsNamesArray[currentRingtonePosition], true);
                        mPreferencesEditor.putInt("profile_ringtone", mCurrentRingtoneId);
                        mPreferencesEditor.apply();
                    }

                    @Override
                    public void onSwipeLeft() {
                        if (mRingtoneHandler.isPlaying()==false) {
                            songSnackBar.setImage(getResources().getDrawable(R.drawable.play), getResources().getDrawable(R.drawable.pause));
                        }

                        mRingtoneHandler.previousSong();

                        mCurrentRingtoneId = mRingtoneHandler.getCurrentRingtoneId();

                        final int currentRingtonePosition = mRingtoneHandler.getCurrentRingtonePosition();
                        songSnackBar.text(songsNamesArray[currentRingtonePosition], false);
                        mPreferencesEditor.putInt("profile_ringtone", mCurrentRingtoneId);
                        mPreferencesEditor.apply();
                    }
                });
            }

        });

        // Opens the ringtone picker through the activity's startActivityForResult, so the result
        // is delivered to the activity. Returning false leaves the long press unconsumed, so the
        // platform still delivers the normal click when the press ends.
        mMenuRingtone.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                closeProfileText();
                MainActivity.startingActivity = true; //"startingActivity" to indicate that we are now going to start another activity
                Intent intent = new Intent(getActivity(), PickRingtoneActivity.class);
                getActivity().startActivityForResult(intent, MainActivity.REQUEST_PICK_RINGTONE);

                return false;
            }
        });


        // Each tap reapplies the skin to the menu buttons and then calls the host with -1. Taps 1
        // to 4 do only that; tap 5 also opens PickSkinActivity and sets the counter back to 0.
        mMenuSkin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeProfileText();
                mSkinsHandler.setFabSkin(floatingMenu, mMenuSkin, mMenuRingtone, mMenuText, mMenuSettings);
                mCallback.setAndSaveSkin(-1);

                clickCounter++;
                if (clickCounter == 5) {
                    MainActivity.startingActivity = true; //"startingActivity" to indicate that we are now going to start another activity
                    Intent intent = new Intent(getActivity(), PickSkinActivity.class);
                    getActivity().startActivityForResult(intent, MainActivity.REQUEST_PICK_SKIN);
                    clickCounter = 0;
                }

            }
        });

        // In placeholder mode the host's current picture is PNG-encoded into the extra
        // "PLACEHOLDER_IMAGE"; the quality value 70 has no effect for the lossless PNG format. The
        // settings button below does exactly the same.
        mMenuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeProfileText();
                MainActivity.startingActivity = true; //"startingActivity" to indicate that we are now going to start another activity
                Intent intent = new Intent(getActivity(), MenuActivity.class);
                if(mShowPlaceHolder)
                {
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    mCallback.getProfilePic().compress(Bitmap.CompressFormat.PNG, 70, bs);
                    intent.putExtra("PLACEHOLDER_IMAGE", bs.toByteArray());
                }
                getActivity().startActivityForResult(intent, MainActivity.REQUEST_MENU);
            }
        });

        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeProfileText();
                MainActivity.startingActivity = true; //"startingActivity" to indicate that we are now going to start another activity
                Intent intent = new Intent(getActivity(), MenuActivity.class);
                if(mShowPlaceHolder)
                {
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    mCallback.getProfilePic().compress(Bitmap.CompressFormat.PNG, 70, bs);
                    intent.putExtra("PLACEHOLDER_IMAGE", bs.toByteArray());
                }
                getActivity().startActivityForResult(intent, MainActivity.REQUEST_MENU);
            }
        });

        // Returns false like the ringtone long press, so the click handler can also run and count
        // toward the five-tap picker.
        mMenuSkin.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                closeProfileText(); MainActivity.startingActivity = true; //"startingActivity" to indicate that we are now going to start another activity
                Intent intent = new Intent(getActivity(), PickSkinActivity.class);
                getActivity().startActivityForResult(intent, MainActivity.REQUEST_PICK_SKIN);
                return false;
            }
        });

        // The flag is set first, so a menu close started from here skips re-showing the
        // placeholder. The ringtone button is disabled for 300 ms, and playback and the snackbar
        // are stopped.
        mMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsTextChangeInProgress = true;
                closeProfileText();
                mMenuRingtone.setEnabled(false);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMenuRingtone.setEnabled(true);
                    }
                }, 300);
                mRingtoneHandler.pause();
                SnackbarManager.dismiss();

                // With the song snackbar showing, the menu is closed without animation while
                // mTextClickedInsideRingtone keeps the dimming view. The open-menu state is then
                // restored and the baseline retaken, so the next close compares against the values
                // after this close.
                if (songSnackBar != null && songSnackBar.isShowing()) {
                    mTextClickedInsideRingtone = true;
                    floatingMenu.toggle(false);
                    fadeView(mSettingsButton, false, 300);
                    mIsMagicStickOpen = true;
                    hidePlaceHolderText();
                    mPrevRingtone = mCurrentRingtoneId;
                    m_PrevSkin = mSkinsHandler.getCurrentSkin();
                    mPrevText = getUserText();
                    mTextClickedInsideRingtone = false;
                }

                mCallback.getEditProfile().setEnabled(false);
                fadeView(mCallback.getEditProfile(), false, 300);

                setInputTextVisibility(true);

                if (mInputText.getVisibility() == View.INVISIBLE)
                    mInputText.setVisibility(View.VISIBLE);
            }
        });

        // With the message editor visible, this clears the flags and taps the dimming view to
        // collapse the editor; otherwise it closes the menu without animation, which runs the menu
        // close path.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInputText.getVisibility() == View.VISIBLE)
                {
                    mIsMagicStickOpen = false;
                    mIsTextChangeInProgress = false;
                    mIsRingtoneChangeInProgress = false;
                    whiteTransparentBackground.performClick();
                }
                else
                    floatingMenu.toggle(false);
            }
        });


        setProfileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               closeProfileText();
            }
        });

//remove new lines:
        mInputText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the first newline is removed here. The delete and the setText both change
                // the text again, which re-enters this watcher until indexOf returns -1; the
                // cursor is left where the removed newline was.
                int pos = s.toString().indexOf("\n");  //Find the index of "\n" if exists
                if (pos != -1) {
                    s.delete(pos, pos + 1);              //Remove the character
                    mInputText.setText(s);
                    mInputText.setSelection(pos);
                }
            }
        });
    }

    /**
     * Called by most click handlers, so any interaction hides the hint. The text and bubble fade
     * out over 1000 ms, the fields are cleared so later calls do nothing, and 100 ms later the
     * menu scales back from 1.1 to 1.
     */
    public void closeProfileText()
    {
        if(mHideProfileText != null) {
            mHideProfileText.start();
            mHideProfileTextBubble.start();
            mHideProfileTextBubble = null;
            mHideProfileText = null;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scaleXAnimShow.start();
                    scaleYAnimShow.start();
                }
            }, 100);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the callbacks; otherwise attaching fails with a
            // message that names the activity.
            mCallback = (UserPictureFragment.PictureFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PictureFragmentCallbacks");
        }
    }

    private void SetupRingtoneHandler() {
        try
        {
            // 0 means no saved ringtone and is replaced with the default before the lookup below.
            if(mCurrentRingtoneId==0)
                mCurrentRingtoneId = R.raw._01_happy;

            // throws if the stored ringtone id is not a known resource
            String songName = this.getResources().getResourceName(mCurrentRingtoneId);
        }
        catch (Exception e)
        {
            mCurrentRingtoneId = R.raw._01_happy;
        }

        // Built with the activity context and the checked id, so the handler never receives 0.
        mRingtoneHandler = new RingtoneHandler(getActivity(), mCurrentRingtoneId);
    }

    /**
     * The menu is closed only while visible. The editor is collapsed only when its floating label
     * is non-empty, which is the sign that it is open. The flags are cleared whatever state was
     * found.
     */
    public void closeAll(boolean isWithAnim) {
        if (floatingMenu != null) {
            if (floatingMenu.getVisibility() == View.VISIBLE) {
                floatingMenu.close(isWithAnim);
            }
        }

        if (mInputText != null) {
            if (!mInputText.getFloatingLabelText().toString().isEmpty()) {
                setInputTextVisibility(false);
            }
        }

        mIsTextChangeInProgress = false;
        mIsRingtoneChangeInProgress = false;
        mIsMagicStickOpen = false;
        mTextClickedInsideRingtone = false;
    }

    /**
     * Closes without animation, and only when the menu is open.
     */
    public void closeMenu() {
        if (floatingMenu != null) {
            if (floatingMenu.isOpened()) {
                floatingMenu.close(false);
            }
        }
    }

    /**
     * The placeholder is made INVISIBLE, so later picture taps take the margin-animation branch.
     * If the placeholder was in use, the picture moves up to a -60 dp top margin. Clearing the
     * flag afterwards stops the placeholder fades for good.
     */
    public void setImage(Bitmap profilePic) {
        userPicImageView.setImageBitmap(profilePic);
        placeHolderTextView.setVisibility(View.INVISIBLE);
        if (mShowPlaceHolder) {
            // Move the image up now that the placeholder is gone
            RelativeLayout.LayoutParams profilePicLayoutParams = (RelativeLayout.LayoutParams) userPicImageView.getLayoutParams();
            profilePicLayoutParams.topMargin = (int) -Utils.convertDpToPixel(60, getActivity());
            userPicImageView.setLayoutParams(profilePicLayoutParams);
        }
        mShowPlaceHolder = false;
    }

    /**
     * Returns the live editor text, which the menu-open path records as mPrevText.
     */
    public String getUserText() {
            return mInputText.getText().toString();
    }

    /**
     * With no SkinsHandler, recreating the activity is the fallback instead of skinning the
     * buttons.
     */
    public void setFabSkin() {
        if (mSkinsHandler != null)
            mSkinsHandler.setFabSkin(floatingMenu, mMenuSkin, mMenuRingtone, mMenuText, mMenuSettings);
        else
            getActivity().recreate();
    }

    /**
     * setRingtoneByID and getRingtoneID pass straight through to the ringtone handler created in
     * onCreateView, so neither may be called before the view exists.
     */
    public void setRingtoneByID(int ID, boolean updateTextChange) {
        mRingtoneHandler.setRingtoneByID(ID, updateTextChange);
    }

    public int getRingtoneID() {
        return (mRingtoneHandler.getCurrentRingtoneId());
    }

    public void setupUserInput()
    {
        // Text injected through create; null or empty leaves the editor as inflated.
        String currentText = mProfileText;

        if(currentText != null && !currentText.isEmpty()) {
            mInputText.setText(currentText);
            // Made visible first, then asked to collapse into display mode.
            mInputText.setVisibility(View.VISIBLE);
            setInputTextVisibility(false);
        }

        mInputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only a closed editor (empty floating label) is opened here; setInputTextVisibility
                // itself takes the focus after setting the label, and opening again from inside
                // it would toggle the keyboard and the menu twice.
                if (hasFocus && mInputText.getFloatingLabelText().toString().isEmpty()) {
                    setInputTextVisibility(true);
                    mCallback.getEditProfile().setEnabled(false);
                    fadeView(mCallback.getEditProfile(), false, 300);
                }
            }
        });
    }

    /**
     * The open editor is marked by a non-empty floating label, which the focus listener, closeAll
     * and the false branch below all test. Opening hides the settings button at once, fades the
     * menu, shows the clear button and underline, hides the strip, and opens a closed menu after
     * 300 ms without animation. It then takes focus, puts the cursor at the end and forces the
     * soft keyboard up.
     */
    public void setInputTextVisibility(boolean isVisible) {
        if (isVisible) {
            fadeView(mSettingsButton, false, 0);
            fadeView(floatingMenu, false, 300);

            mInputText.setVisibility(View.VISIBLE);
            changeInputTextToScreen(true);
            mInputText.setShowClearButton(true);
            mInputText.setFloatingLabelText(getResources().getString(R.string.add_your_message_here));
            mInputText.setHideUnderline(false);
            whiteTransparentInputText.setVisibility(View.INVISIBLE);
            if (!floatingMenu.isOpened()) {
                toggleOnDelay(floatingMenu, TOGGLE_ANIMATION_TIME, false);
            }

            mInputText.setFocusable(true);
            mInputText.setFocusableInTouchMode(true);
            mInputText.requestFocus();

            if (mInputText.length() > 0)
                mInputText.setSelection(mInputText.length());

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);

            fadeView(doneButton, true, 300);
        } else {
            // Acts only when the label is set, so collapsing an editor that is already closed only
            // fades the done button. It hides the keyboard and closes the menu. With text, it
            // switches to display mode with the strip behind it; without text, the editor becomes
            // invisible. Finally it fades the menu back in if it was hidden.
            if (!mInputText.getFloatingLabelText().toString().equals("")) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mInputText.getWindowToken(), 0);
                if (floatingMenu.isOpened())
                    floatingMenu.toggle(false);

                if (hasInputText()) {
                    changeInputTextToScreen(false);
                    mInputText.setShowClearButton(false);
                    mInputText.setHideUnderline(true);
                    mInputText.setFloatingLabelText("");
                    whiteTransparentInputText.setVisibility(View.VISIBLE);
                    whiteTransparentInputText.bringToFront();
                    mInputText.bringToFront();
                    mInputText.clearFocus();
                } else
                    mInputText.setVisibility(View.INVISIBLE);

                if (floatingMenu.getVisibility() != View.VISIBLE)
                    fadeView(floatingMenu, true, 400);
            }

            fadeView(doneButton, false, 300);
        }
    }

    /**
     * The alpha animation runs for twice the given duration, while visibility switches after the
     * duration alone. Fading out over 300 ms makes the view INVISIBLE at 300 ms, halfway through
     * its 600 ms fade; fading in makes it VISIBLE at 300 ms, when alpha is already about 0.5. The
     * start alpha is fixed, not read from the view.
     */
    public void fadeView(View view, boolean isAlphaZeroToOne, int duration) {
        Float alphaStart, alphaEnd;

        if (isAlphaZeroToOne) {
            alphaStart = 0.0f;
            alphaEnd = 1.0f;
        } else {  // alpha = 1 -> alpha = 0
            alphaStart = 1.0f;
            alphaEnd = 0.0f;
        }

        ObjectAnimator animFloatingButton = ObjectAnimator.ofFloat(view, "alpha", alphaStart, alphaEnd);

        if (!isAlphaZeroToOne)			// Fade out view
            viewVisibilityOnDelay(view, View.INVISIBLE, duration);
        else							// Fade in view
            viewVisibilityOnDelay(view, View.VISIBLE, duration);

        animFloatingButton.setDuration(duration * 2);
        animFloatingButton.start();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this and the other delayed helpers
     * must be called on a thread with one, here the main thread; earlier posts are not cancelled.
     */
    public void viewVisibilityOnDelay(final View view, final int visibility,
                                      final int delay_ms) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visibility);
            }
        }, delay_ms);
    }

    /**
     * Toggles after the delay; isWithAnim chooses whether the menu animates.
     */
    public void toggleOnDelay(final FloatingActionMenu fActionMenu,
                              final int delay_ms, final boolean isWithAnim) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fActionMenu.toggle(isWithAnim);
            }
        }, delay_ms);
    }

    /**
     * True for any non-empty text; whitespace alone counts as text.
     */
    public boolean hasInputText() {
        if (!mInputText.getText().toString().isEmpty())
            return true;

        return false;
    }

    public void changeInputTextToScreen(boolean toUserImage) {
        return;
    }

    /**
     * Reverses a picture click: the top margin animates from 0 back to the saved margin over 250
     * ms, and a message hidden by that click fades back in with its strip. The flag is cleared
     * first, so a second call does not fade it in again.
     */
    public void moveProfilePicUp()
    {
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userPicImageView.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofInt(0, profilePicInitialTopMargin);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                userPicImageView.requestLayout();
            }
        });
        animator.setDuration(250);
        animator.start();
        if(showInputTextWhenPicMovesUp)
        {
            showInputTextWhenPicMovesUp = false;
            fadeView(mInputText, true, 250);
            ObjectAnimator anim = ObjectAnimator.ofFloat(whiteTransparentInputText, "alpha", 0f, WHITE_BACKGROUND_INPUT_TEXT_ALPHA);
            anim.setDuration(WHITE_BACKGROUND_ANIMATION_TIME);
            anim.start();
        }
    }

    public FloatingActionMenu getFloatingMenu() {
        return floatingMenu;
    }

    public void openFloatingMenu() {
        floatingMenu.open(true);
    }

    /**
     * Starts the profile hint. The text and bubble become VISIBLE at alpha 0 and fade in after
     * 1000 ms, while the menu grows to 1.1 scale at the same moment. The fade-out animators are
     * kept for closeProfileText, which also shrinks the menu back.
     */
    public void afterPictureChangeActions()
    {
        setProfileText.setVisibility(View.VISIBLE);
        setProfileBubble.setVisibility(View.VISIBLE);
        mHideProfileText = ObjectAnimator.ofFloat(setProfileText, "alpha", 1f, 0f);
        mHideProfileTextBubble = ObjectAnimator.ofFloat(setProfileBubble, "alpha", 1f, 0f);
        final ObjectAnimator showText = ObjectAnimator.ofFloat(setProfileText, "alpha", 0f, 1f);
        final ObjectAnimator showBubble = ObjectAnimator.ofFloat(setProfileBubble, "alpha", 0f, 1f);
        showText.setDuration(1000);
        showBubble.setDuration(1000);
        mHideProfileText.setDuration(1000);
        mHideProfileTextBubble.setDuration(1000);
        scaleXAnimHide = ObjectAnimator.ofFloat(floatingMenu,"scaleX",1f,1.1f);
        scaleYAnimHide = ObjectAnimator.ofFloat(floatingMenu,"scaleY",1f,1.1f);
        scaleXAnimShow = ObjectAnimator.ofFloat(floatingMenu,"scaleX",1.1f,1f);
        scaleYAnimShow = ObjectAnimator.ofFloat(floatingMenu,"scaleY",1.1f,1f);
        scaleXAnimShow.setDuration(1000);
        scaleYAnimShow.setDuration(1000);
        floatingMenu.setPivotX(0.5f);
        floatingMenu.setPivotY(0.5f);
        scaleXAnimHide.setDuration(1000);
        scaleYAnimHide.setDuration(1000);
        setProfileText.bringToFront();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                scaleXAnimHide.start();
                scaleYAnimHide.start();
            }
        }, 1000);
        Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            public void run() {
                showText.start();
                showBubble.start();
            }
        }, 1000);
        // The old text is held in mPrevText only to decide whether the server and local storage
        // need clearing. It is then set to "", so the next menu close compares against an empty
        // message.
        mPrevText = mInputText.getText().toString();
        mInputText.setText("");
        mInputText.setFloatingLabelText("");
        mInputText.setVisibility(View.INVISIBLE);
        whiteTransparentInputText.setVisibility(View.INVISIBLE);
        // Only a non-empty previous message causes an update; the host then receives the current
        // skin and ringtone with empty text, and the empty text is also saved locally.
        if(!mPrevText.equals("")) {
            mCallback.UpdateServerWithSkinRingtoneText(mSkinsHandler.getCurrentSkin(), mCurrentRingtoneId, "");
            mPreferencesEditor.putString("currentUserProfileText", "").apply();
            mPrevText = "";
            MixPanel.Track("Profile updated");
            Log.v(TAG, "Saved text - ");
        }
    }
}
