/*
 * Adapts an array of titles to rows of slider_list_item. Row views are recycled, and each row's
 * title view is cached in a ViewHolder kept as the view's tag, so scrolling avoids repeated
 * inflation and findViewById lookups.
 */
package com.rennofen.client.Lists;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.rennofen.client.R;

/**
 * The side menu's rows, one title each.
 */
public class SliderListAdapter extends ArrayAdapter<String> {

    private Context context;
    private String[] titles;

    public SliderListAdapter(Context context, Activity rootView, String[] titles) {
        super(context, R.layout.slider_list_item, titles);
        this.context = context;
        this.titles = titles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A null convertView means no row is free for reuse, so one is inflated with attachToRoot
        // false, because the ListView adds the row itself.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.slider_list_item, parent,
                    false);
            viewHolder = new ViewHolder();
            viewHolder.title = convertView.findViewById(R.id.slider_item_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // position indexes the same array handed to ArrayAdapter, so it stays within the bounds of
        // titles.
        viewHolder.title.setText(titles[position]);

        return convertView;
    }
}
