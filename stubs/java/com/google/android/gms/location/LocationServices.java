/*
 * Stand-in for Google Play services' LocationServices (Google Play services cannot be had here).
 */
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
