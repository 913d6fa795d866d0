/*
 * Stand-in for the Google Maps SDK's CameraUpdate (Google Play services cannot be had here): where
 * the camera goes, and the zoom it takes (null keeps the current zoom).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
