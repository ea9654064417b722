/*
 * Caches a row's text views so adapters skip repeated lookups.
 */
package com.rennofen.client.Lists;

import android.widget.TextView;

public class ViewHolder {
    public TextView title;
    public TextView description;
}
