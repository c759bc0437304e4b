/*
 * Binds one checkbox to the boolean "setAsDefaultDialer" in the private "PicUpPreferences" file,
 * which defaults to false. The box shows the stored value, and every toggle writes the new value
 * back.
 */
package com.mirenix.picupdialer.app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mirenix.picupdialer.R;

/**
 * Default dialer mode: when on, PhoneCallReceiver shows the picture screen for every incoming call,
 * not only for calls announced by a push ("setAsDefaultDialer").
 */
public class DefaultDialerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.default_dialer_layout, container, false);

        final SharedPreferences mPreferences = getActivity().getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE);
        CheckBox setAsDefaultDialer = (CheckBox) rootView.findViewById(R.id.setAsDefaultDialerCheckBox);
        // The stored state is set before the listener is attached, so showing it does not trigger
        // a write.
        setAsDefaultDialer.setChecked(mPreferences.getBoolean("setAsDefaultDialer", false));
        setAsDefaultDialer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply saves in the background, so the main thread is not blocked on each toggle.
                mPreferences.edit().putBoolean("setAsDefaultDialer", isChecked).apply();
            }
        });
        return rootView;
    }
}
