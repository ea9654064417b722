// Stand-in for Google Maps SDK's com.google.android.gms.maps.model.CameraPosition (no Play services on this host).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
