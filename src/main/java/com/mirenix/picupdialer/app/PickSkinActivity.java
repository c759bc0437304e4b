/*
 * Lists the skins by name, tints each row with its colour through a SkinsHandler built from the
 * saved skin, and returns the tapped row's position as the chosen skin. The caller reads
 * EXTRA_SKIN_COLOR from the result, and pressing back returns no result.
 */
package com.mirenix.picupdialer.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.util.SkinsHandler;

/**
 * Skin picker: one row per skin with its colour and name. A tapped row returns its skin index
 * under EXTRA_SKIN_COLOR.
 */
public class PickSkinActivity extends Activity {
    public static final String EXTRA_SKIN_COLOR = "SkinColor";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_skin_page);

        // Uses the same preference file, key and default of 11 as MainActivity, so the handler
        // starts on the skin in use.
        int mCurrentSkin = getSharedPreferences("PicUpPreferences", MODE_PRIVATE).getInt("profile_skin_color", 11);
        final SkinsHandler mSkinHandler = new SkinsHandler(this, mCurrentSkin, false);

        ListView skinsList = (ListView) findViewById(R.id.skinsListView);
        skinsList.setAdapter(new ArrayAdapter<String>(this, R.layout.skins_row, R.id.skinName, SkinsHandler.getSkinsNames(this)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass puts the name into R.id.skinName; only the colour swatch is set
                // here, from the row's position.
                View row = super.getView(position, convertView, parent);
                mSkinHandler.setImageViewColor((ImageView) row.findViewById(R.id.skinColor), mSkinHandler.getColorByPosition(position));
                return row;
            }
        });
        skinsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();
                // The row position serves as the skin index, so getSkinsNames and
                // getColorByPosition must list the skins in the same order.
                i.putExtra(EXTRA_SKIN_COLOR, position);
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }
}
