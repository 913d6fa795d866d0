/*
 * Stand-in for the Google Maps SDK's StreetViewPanorama (Google Play services and Street View
 * imagery cannot be had here). No panorama can be found, so each setPosition reports a null
 * location, on the main thread, to the change listener set by then. A run can hand the listener a
 * StreetViewPanoramaLocation itself.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public final class StreetViewPanorama {
    private LatLng position;
    private int radius;
    private OnStreetViewPanoramaChangeListener changeListener;

    StreetViewPanorama() {
    }

    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    /**
     * Looks for a panorama within radius metres of position.
     */
    public void setPosition(LatLng position, int radius) {
        this.position = position;
        this.radius = radius;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (changeListener != null) {
                    changeListener.onStreetViewPanoramaChange(null);
                }
            }
        });
    }

    public LatLng getPosition() {
        return position;
    }

    public int getRadius() {
        return radius;
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    public OnStreetViewPanoramaChangeListener getOnStreetViewPanoramaChangeListener() {
        return changeListener;
    }
}
