// Stand-in for Google Maps SDK's com.google.android.gms.maps.CameraUpdate (no Play services on this host).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move: to a position, or (to == null) a zoom change by a step. */
public final class CameraUpdate {
    private final CameraPosition to;
    private final float zoomBy;

    CameraUpdate(CameraPosition to, float zoomBy) {
        this.to = to;
        this.zoomBy = zoomBy;
    }

    CameraPosition apply(CameraPosition from) {
        return to != null ? to : new CameraPosition(from.target, from.zoom + zoomBy);
    }
}
