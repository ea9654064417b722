// Stand-in for Google Maps SDK's com.google.android.gms.maps.model.BitmapDescriptor (no Play services on this host).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
