package com.mirenix.picupdialer.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The quick SMS replies offered on the ringing screen, one row per text, in the caller's skin
 * colour.
 */
public class MessagesOptionsArrayAdapter extends ArrayAdapter<String> {

    private int mColor;

    public MessagesOptionsArrayAdapter(Context context, ArrayList<String> items, int color) {
        super(context, android.R.layout.simple_list_item_1, items);
        mColor = color;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setTextColor(mColor);
        row.setBackgroundColor(Color.WHITE);
        return row;
    }
}
