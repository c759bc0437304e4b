/*
 * Hosts one share or dialer fragment, chosen by an integer intent extra and placed in the
 * fragment_frame container. The hosted share fragment reports completion through
 * ShareFragmentCallbacks, which closes the activity.
 */
package com.mirenix.picupdialer.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.fragments.DefaultDialerFragment;
import com.mirenix.picupdialer.app.fragments.FacebookShareFragment;
import com.mirenix.picupdialer.app.fragments.ShareFragment;
import com.mirenix.picupdialer.app.fragments.WhatsappShareFragment;

public class FragmentDisplayActivity extends FragmentActivity implements ShareFragment.ShareFragmentCallbacks{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_display_activity);
        Intent intent =  getIntent();
        Fragment openFragment = null;
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // 0 = Facebook share, 1 = SMS share, 2 = default dialer, 3 = WhatsApp share
                int whatToDisplay = extras.getInt("fragmentDisplayActivityExtra", 0);
                if (whatToDisplay ==  0)
                    openFragment = new FacebookShareFragment();
                else if (whatToDisplay ==  3) {
                    openFragment = new WhatsappShareFragment();
                }else if (whatToDisplay == 2){
                    openFragment = new DefaultDialerFragment();
                }else if (whatToDisplay == 1){
                    openFragment = new ShareFragment();
                }

                // Codes outside 0 to 3 leave openFragment null, so no transaction runs and the
                // frame stays empty; a null intent or extras bundle gives the same result.
                if (openFragment != null){
                    FragmentManager manager = getSupportFragmentManager();
                    manager.beginTransaction().replace(R.id.fragment_frame,openFragment).commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the fade animations apply to the exit transition.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout_up);
    }

    @Override
    public void finishedShareFragment() {
        finish();
    }
}
