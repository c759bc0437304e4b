/*
 * Shows the app's main menu. onCreate reads the saved skin and ringtone from the
 * "PicUpPreferences" store, paints the backgrounds and every row's text through a SkinsHandler,
 * mirrors rows for right-to-left locales, and wires each menu row to a click handler. Most rows
 * start another activity or show a toast, while the tips row finishes with a result that carries
 * EXTRA_INTRO. The skin and ringtone pickers are started for a result, and onActivityResult saves
 * the returned skin, repaints, and passes the skin and ringtone extras on to whoever started this
 * menu. mPreferences and mSkinHandler are set in onCreate and reused by onActivityResult.
 */
package com.mirenix.picupdialer.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.util.SkinsHandler;
import com.mirenix.picupdialer.utils.MixPanel;
import com.mirenix.picupdialer.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MenuActivity extends FragmentActivity{

    private TextView version;
    private View background, bottomBackground;
    /**
     * Set when the activity is constructed, so the anonymous listeners below can pass this
     * activity as a Context.
     */
    private Context mContext = this;
    private SkinsHandler mSkinHandler;
    /**
     * Both are loaded from preferences in onCreate. mCurrentSkin is replaced by picker results,
     * while mCurrentRingtoneId only serves as the fallback ringtone value that onActivityResult
     * forwards.
     */
    private int mCurrentSkin, mCurrentRingtoneId;
    private static final String TAG = "MenuActivity";
    public static final String EXTRA_INTRO = "intro";
    public static final String EXTRA_POSITION = "position";
    public static final String SKIN_COLOR = "Skin";
    public static final String EXTRA_RINGTONE_ID = "RingtoneID";
    private SharedPreferences mPreferences;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_layout);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        MaterialRippleLayout backRipple = (MaterialRippleLayout)findViewById(R.id.backRipple);

        // get preferences
        mPreferences = getSharedPreferences("PicUpPreferences", MODE_PRIVATE);
        // read the saved skin into mCurrentSkin
        mCurrentSkin = mPreferences.getInt("profile_skin_color", 11);
        // These defaults apply when nothing is saved yet: skin value 11 and the R.raw._01_happy
        // resource. PickRingtoneActivity uses the same keys and defaults, so both screens start
        // from the same state.
        mCurrentRingtoneId = mPreferences.getInt("profile_ringtone", R.raw._01_happy);
        // init skin handler
        mSkinHandler = new SkinsHandler(mContext, mCurrentSkin,false);
        RelativeLayout topLayout = (RelativeLayout)findViewById(R.id.topLayout);
        MaterialRippleLayout tipsAndFaq = (MaterialRippleLayout)findViewById(R.id.tipsAndFaq);
        MaterialRippleLayout openSettings = (MaterialRippleLayout)findViewById(R.id.openSettings);
        MaterialRippleLayout sharePicUp = (MaterialRippleLayout)findViewById(R.id.sharePicUp);
        MaterialRippleLayout contactUs = (MaterialRippleLayout)findViewById(R.id.contactUs);
        MaterialRippleLayout rewatchIntro = (MaterialRippleLayout)findViewById(R.id.rewatchIntro);
        MaterialRippleLayout skinScreen = (MaterialRippleLayout)findViewById(R.id.skinScreen);
        MaterialRippleLayout ringtoneScreen = (MaterialRippleLayout)findViewById(R.id.ringtoneScreen);
        ImageView profilePic = (ImageView)findViewById(R.id.profilePic);
        background = findViewById(R.id.background);
        bottomBackground = findViewById(R.id.bottomBackground);
        version = (TextView)findViewById(R.id.version);

        MaterialRippleLayout setAsDefaultDialer = (MaterialRippleLayout) findViewById(R.id.setAsDefaultDialer);
        ScrollView settingsScrollView = (ScrollView) findViewById(R.id.settingsScrollView);
        MaterialRippleLayout setIncomingRingtone = (MaterialRippleLayout) findViewById(R.id.setIncomingRingtone);
        MaterialRippleLayout inviteFriends = (MaterialRippleLayout) findViewById(R.id.inviteFriends);
        MaterialRippleLayout shareWithFacebook = (MaterialRippleLayout) findViewById(R.id.shareWithFacebook);
        MaterialRippleLayout sendFeedback = (MaterialRippleLayout) findViewById(R.id.sendFeedback);
        MaterialRippleLayout makeHologram = (MaterialRippleLayout) findViewById(R.id.makeHologram);

        TextView openSettingsText = (TextView) findViewById(R.id.settingsText);
        TextView sharePicUpText = (TextView) findViewById(R.id.sharePicUpText);
        TextView contactUsText = (TextView) findViewById(R.id.contactUsText);
        TextView rewatchIntroText = (TextView) findViewById(R.id.rewatchIntroText);
        TextView skinScreenText = (TextView) findViewById(R.id.skinScreenText);
        TextView ringtoneScreenText = (TextView) findViewById(R.id.ringtoneScreenText);

        TextView setAsDefaultDialerText = (TextView) findViewById(R.id.setAsDefaultDialerText);
        TextView setIncomingRingtoneText = (TextView) findViewById(R.id.setIncomingRingtoneText);
        TextView inviteFriendsText = (TextView) findViewById(R.id.inviteFriendsText);
        TextView shareWithFacebookText = (TextView) findViewById(R.id.shareWithFacebookText);
        TextView sendFeedbackText = (TextView) findViewById(R.id.sendFeedbackText);
        TextView makeHologramText = (TextView) findViewById(R.id.makeHologramText);
        TextView settingsLabel = (TextView) findViewById(R.id.settingsLabel);
        TextView tipsText = (TextView) findViewById(R.id.tipsText);

        // changeToRtl swaps the icon and label of each menu row and moves the version label to the
        // right edge.
        if (Utils.isRTL(this)) {

            changeToRtl();
        }
        // Stays empty if the package lookup throws, so the label then shows only the localized
        // prefix followed by a space.
        String versionName = "";
        try {
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.LogTheError(mContext,TAG,ex.toString(),ex.getStackTrace()[0].getLineNumber());
        }



        version.setText(getResources().getString(R.string.menu_version) + " " + versionName);
        version.bringToFront();
        // onActivityResult repeats these two background calls after a skin change, but the row
        // text colors below are set only here in onCreate.
        mSkinHandler.paintViewBackgroundWithTransparency(background, SkinsHandler.TRANSPARENT_COLOR_75,true);
        mSkinHandler.setGradientBackground(bottomBackground, SkinsHandler.TRANSPARENCY_LEVEL_HIGH,false);
        openSettingsText.setTextColor(mSkinHandler.getCurrentTextColor());
        sharePicUpText.setTextColor(mSkinHandler.getCurrentTextColor());
        contactUsText.setTextColor(mSkinHandler.getCurrentTextColor());
        rewatchIntroText.setTextColor(mSkinHandler.getCurrentTextColor());
        skinScreenText.setTextColor(mSkinHandler.getCurrentTextColor());
        version.setTextColor(mSkinHandler.getCurrentTextColor());
        setAsDefaultDialerText.setTextColor(mSkinHandler.getCurrentTextColor());
        setIncomingRingtoneText.setTextColor(mSkinHandler.getCurrentTextColor());
        inviteFriendsText.setTextColor(mSkinHandler.getCurrentTextColor());
        shareWithFacebookText.setTextColor(mSkinHandler.getCurrentTextColor());
        sendFeedbackText.setTextColor(mSkinHandler.getCurrentTextColor());
        makeHologramText.setTextColor(mSkinHandler.getCurrentTextColor());
        settingsLabel.setTextColor(mSkinHandler.getCurrentTextColor());
        tipsText.setTextColor(mSkinHandler.getCurrentTextColor());
        ringtoneScreenText.setTextColor(mSkinHandler.getCurrentTextColor());



        // Deferred with post so that it runs after the first layout pass, since
        // bottomBackground.getHeight() is 0 before layout. Setting the bottom margin to that
        // height makes the main background stop where the bottom panel begins; for example, a 120
        // px panel gives a 120 px margin.
        background.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) background.getLayoutParams();
                params.bottomMargin = bottomBackground.getHeight();
                background.setLayoutParams(params);
            }
        });

        // getExtras returns null when the starting intent carried no extras. The value goes
        // unchanged to setBackgroundImage, together with the preferences.
        Bundle extras = getIntent().getExtras();


        Utils.setBackgroundImage(extras, profilePic, mPreferences);

        backRipple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Behaves like the system back key: onBackPressed below only delegates to the
                // superclass, which finishes this activity.
                onBackPressed();
            }
        });
        // Moves these containers to the end of their parent's drawing order, so the menu rows are
        // drawn above the painted background views.
        topLayout.bringToFront();
        settingsScrollView.bringToFront();

        openSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 Intent intent = new Intent(mContext, SettingsActivity.class);
                 startActivity(intent);
            }
        });

        makeHologram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(mContext, "Stay tuned ;)", Toast.LENGTH_LONG).show();
            }
        });

        sendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each setType call replaces the previous type, so the intent goes out with the
                // second one. The recipient list goes in EXTRA_EMAIL as a String array.
                Intent intentEmail = new Intent(Intent.ACTION_SEND);
                intentEmail.setType("message/rfc822");
                intentEmail.setType("plain/text");
                intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                startActivity(intentEmail);
            }
        });

        sharePicUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // An installed app gets a targeted intent only when its package name, lowercased,
                // matches one of these entries.
                List<String> shareList = new ArrayList<>();
                shareList.add("com.whatsapp");
                shareList.add("com.facebook.katana");
                shareList.add("com.google.android.gm");
                shareList.add("com.facebook.orca");
                shareList.add("org.telegram.messenger");
                try
                {
                    final List<Intent> targetedShareIntents = new ArrayList<>();
                    final Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    // Lists every activity that accepts a plain-text ACTION_SEND. Each match in
                    // the loop gets its own intent pinned to that package with setPackage, so the
                    // chooser offers only the listed apps.
                    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
                    if (!resInfo.isEmpty()){
                        for (ResolveInfo info : resInfo) {
                            Intent targetedShare = new Intent(Intent.ACTION_SEND);
                            targetedShare.setType("text/plain");

                            if (shareList.contains(info.activityInfo.packageName.toLowerCase())) {
                                targetedShare.putExtra(Intent.EXTRA_TEXT, getString(R.string.viral_msg_one) + " " + getString(R.string.viral_msg_two) + " " + getString(R.string.app_play_url_share));
                                targetedShare.setPackage(info.activityInfo.packageName.toLowerCase());
                                targetedShareIntents.add(targetedShare);
                            }
                        }
                        // The first targeted intent becomes the chooser's main target, and the
                        // rest go in EXTRA_INITIAL_INTENTS. If none of the listed apps is
                        // installed, the list is empty and remove(0) throws
                        // IndexOutOfBoundsException, which the catch logs, so no chooser opens.
                        // The tracking event is sent only after startActivity returns.
                        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
                        startActivity(chooserIntent);
                        MixPanel.Track("Share by intent (menu)");
                    }
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                    Utils.LogTheError(mContext,TAG,ex.toString(),ex.getStackTrace()[0].getLineNumber());
                }
            }
        });

        rewatchIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Intent intent = new Intent(mContext, CarouselActivity.class);
                    startActivity(intent);
                }catch(Exception ex){
                    ex.printStackTrace();
                    Utils.LogTheError(mContext,TAG,ex.toString(),ex.getStackTrace()[0].getLineNumber());
                }
            }
        });

        tipsAndFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens nothing itself. It returns RESULT_OK with EXTRA_INTRO set to true and
                // closes, leaving the caller to act on it.
                Intent i = new Intent();
                i.putExtra(EXTRA_INTRO, true);
                setResult(RESULT_OK, i);
                finish();
            }
        });

        setAsDefaultDialer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three rows below open the same FragmentDisplayActivity and differ only in
                // the integer stored under "fragmentDisplayActivityExtra": 2 here, then 1 and 0.
                final Intent openFragmentDisplayActivity = new Intent(mContext, FragmentDisplayActivity.class);
                openFragmentDisplayActivity.putExtra("fragmentDisplayActivityExtra",2);
                startActivity(openFragmentDisplayActivity);
            }
        });

        inviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent openFragmentDisplayActivity = new Intent(mContext, FragmentDisplayActivity.class);
                openFragmentDisplayActivity.putExtra("fragmentDisplayActivityExtra",1);
                startActivity(openFragmentDisplayActivity);
            }
        });

        shareWithFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent openFragmentDisplayActivity = new Intent(mContext, FragmentDisplayActivity.class);
                openFragmentDisplayActivity.putExtra("fragmentDisplayActivityExtra",0);
                startActivity(openFragmentDisplayActivity);
            }
        });

        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact row and the incoming-ringtone row only show the localized
                // coming-soon toast.
                Toast.makeText(mContext, getResources().getString(R.string.menu_coming_soon), Toast.LENGTH_LONG).show();
            }
        });

        setIncomingRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, getResources().getString(R.string.menu_coming_soon), Toast.LENGTH_LONG).show();
            }
        });

        skinScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both pickers use request code 17, and onActivityResult never checks the code.
                // The two results are told apart only by the extras they carry.
                Intent intent = new Intent(mContext, PickSkinActivity.class);
                startActivityForResult(intent, 17);
            }
        });

        ringtoneScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PickRingtoneActivity.class);
                startActivityForResult(intent, 17);
            }
        });

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, for example leaving the ringtone picker with its exit
        // button, which sets no result.
        if (resultCode == RESULT_OK) {
            try
            {
                // This reads PickSkinActivity's key ("SkinColor"), but results are sent back under
                // SKIN_COLOR ("Skin"). The two keys are different strings.
                mCurrentSkin = data.getIntExtra(PickSkinActivity.EXTRA_SKIN_COLOR, mCurrentSkin);
                // A result from the ringtone picker carries no skin extra, so the fallback keeps
                // mCurrentSkin. For example, skin 11 stays 11 and is saved and repainted
                // unchanged.
                mSkinHandler.setSkin(mCurrentSkin);

                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so pickers opened later already read the new value.
                mPreferences.edit().putInt("profile_skin_color", mCurrentSkin).apply();

                // Repaint colors
                mSkinHandler.paintViewBackgroundWithTransparency(background, SkinsHandler.TRANSPARENT_COLOR_75,true);
                mSkinHandler.setGradientBackground(bottomBackground, SkinsHandler.TRANSPARENCY_LEVEL_HIGH,false);

                // The returned intent itself is reused as this menu's result, so its original
                // extras are passed on as well.
                data.putExtra(MenuActivity.SKIN_COLOR, mCurrentSkin); // send the updated skin back to the caller
                // Forwards the ringtone id from the picker. When the result has none, for example
                // after a skin change, it falls back to the id loaded in onCreate.
                data.putExtra(MenuActivity.EXTRA_RINGTONE_ID, data.getIntExtra(EXTRA_RINGTONE_ID, mCurrentRingtoneId));
                // Only records the result. The menu stays open, and the caller receives whichever
                // result was set last when the menu finishes.
                setResult(RESULT_OK, data);
            }catch (Exception ex)
            {
                Utils.LogTheError(mContext,TAG,ex.toString(),ex.getStackTrace()[0].getLineNumber());
            }
        }
    }


    /**
     * Called from onCreate before the text colors are set. Each replaceRowToRTL call receives one
     * row's icon view and label view.
     */
    public void changeToRtl(){
        Utils.replaceRowToRTL(findViewById(R.id.tipsImage), findViewById(R.id.tipsText));
        Utils.replaceRowToRTL(findViewById(R.id.setAsDefaultDialerImage),findViewById(R.id.setAsDefaultDialerText));
        Utils.replaceRowToRTL(findViewById(R.id.sharePicUpImage), findViewById(R.id.sharePicUpText));
        Utils.replaceRowToRTL(findViewById(R.id.inviteFriendsImage), findViewById(R.id.inviteFriendsText));
        Utils.replaceRowToRTL(findViewById(R.id.settingsImage), findViewById(R.id.settingsText));
        Utils.replaceRowToRTL(findViewById(R.id.skinScreenImage), findViewById(R.id.skinScreenText));
        Utils.replaceRowToRTL(findViewById(R.id.ringtoneScreenImage), findViewById(R.id.ringtoneScreenText));
        Utils.replaceRowToRTL(findViewById(R.id.sendFeedbackImage), findViewById(R.id.sendFeedbackText));
        Utils.replaceRowToRTL(findViewById(R.id.contactUsImage), findViewById(R.id.contactUsText));
        Utils.replaceRowToRTL(findViewById(R.id.shareWithFacebookImage), findViewById(R.id.shareWithFacebookText));
        Utils.replaceRowToRTL(findViewById(R.id.rewatchIntroImage), findViewById(R.id.rewatchIntroText));
        Utils.replaceRowToRTL(findViewById(R.id.setIncomingRingtoneImage), findViewById(R.id.setIncomingRingtoneText));
        Utils.replaceRowToRTL(findViewById(R.id.makeHologramImage), findViewById(R.id.makeHologramText));

        // Pins the version label to the parent's right edge with a right margin of 8. LayoutParams
        // margins are in pixels, so the visible gap depends on screen density.
        RelativeLayout.LayoutParams  r = (RelativeLayout.LayoutParams)version.getLayoutParams();
        r.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        r.rightMargin = 8;
        version.setLayoutParams(r);
    }

}
