/*
 * Stand-in for the Google Maps SDK's StreetViewPanoramaLocation (Google Play services cannot be had
 * here): a found panorama, its position and the ids of the panoramas it links to.
 */
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {
    public final String[] links;
    public final LatLng position;

    public StreetViewPanoramaLocation(String[] links, LatLng position) {
        this.links = links;
        this.position = position;
    }
}
