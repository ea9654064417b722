/*
 * Shows one row per entry in the keys list, labelled "key/value", and reuses recycled row views
 * through a ViewHolder kept in each view's tag. The row count comes from keys, while values is
 * also the list given to the superclass, so values must hold at least as many entries as keys.
 */
package com.rennofen.client.Lists;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennofen.client.R;

import java.util.ArrayList;

public class AddressListAdapter extends ArrayAdapter<String> {

    private Context context;
    private ArrayList<String> textKeys;
    private ArrayList<String> textValues;
    private ArrayList<String> textLat;
    private ArrayList<String> textLng;


    /**
     * The lists are kept as references, so changes the caller makes appear on the next redraw.
     */
    public AddressListAdapter(Context context, Activity rootView, ArrayList<String> keys, ArrayList<String> values, ArrayList<String> lats, ArrayList<String> lngs) {
        super(context, R.layout.address_list_item, values);
        this.context = context;
        this.textKeys = keys;
        this.textValues = values;
        this.textLat = lats;
        this.textLng = lngs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A row is inflated only when no recycled view is offered, and the holder in the tag saves
        // a findViewById on reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.address_list_item, parent,
                    false);
            viewHolder = new ViewHolder();
            viewHolder.title = convertView.findViewById(R.id.list_item_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String text = textKeys.get(position);
        // For example, key "Work" and value "Office" show as "Work/Office".
        viewHolder.title.setText(text + "/" + textValues.get(position));

        return convertView;
    }

    @Override
    public int getCount() {
        // Counted from keys, so a shorter values list makes getView throw
        // IndexOutOfBoundsException.
        return textKeys.size();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


}
