// Stand-in for Google Maps SDK's com.google.android.gms.maps.model.Marker (no Play services on this host).
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }
}
