package com.mirenix.picupdialer.app.fragments.CarouselFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.util.CustomFontsLoader;

/**
 * Last intro slide, with the checkbox that asks to invite all contacts by SMS. The state is kept
 * in a field, so it can be read after the view is gone.
 */
public class CarouselFragment_6 extends Fragment {

    private boolean mInviteAll = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.carousel_layout_6, container, false);

        TextView slideText = (TextView) rootView.findViewById(R.id.slide_text);
        slideText.setTypeface(CustomFontsLoader.getTypeface(getActivity(), CustomFontsLoader.ROBOTO));

        CheckBox inviteAll = (CheckBox) rootView.findViewById(R.id.inviteAllCheckBox);
        inviteAll.setChecked(mInviteAll);
        inviteAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mInviteAll = isChecked;
            }
        });
        return rootView;
    }

    public boolean isInviteAllChecked() {
        return mInviteAll;
    }
}
