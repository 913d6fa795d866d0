/*
 * Stand-in for the Google Maps SDK's Circle (Google Play services cannot be had here): a circle
 * kept as data in its map's list of circles; remove() takes it out of that list. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final CircleOptions options;
    private final List<Circle> shownOn;

    /**
     * Made by GoogleMap.addCircle, which passes the list of circles on the map.
     */
    public Circle(CircleOptions options, List<Circle> shownOn) {
        this.options = options;
        this.shownOn = shownOn;
    }

    public LatLng getCenter() {
        return options.center;
    }

    /**
     * Radius in metres.
     */
    public double getRadius() {
        return options.radius;
    }

    public int getFillColor() {
        return options.fillColor;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
