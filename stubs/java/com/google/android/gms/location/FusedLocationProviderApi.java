/*
 * Stand-in for Google Play services' FusedLocationProviderApi (Google Play services cannot be had
 * here): the last known location of the client's context, as FusedLocationProviderClient gives it.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return FusedLocationProviderClient.lastKnown(client.getContext());
    }
}
