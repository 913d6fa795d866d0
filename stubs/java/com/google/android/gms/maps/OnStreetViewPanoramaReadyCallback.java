/*
 * Stand-in for the Google Maps SDK's OnStreetViewPanoramaReadyCallback (Google Play services cannot
 * be had here).
 */
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
