package com.rallato.rallato.Model.GEO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A geofence; area reads "CIRCLE (lat lon, radius)". Id and calendarId are handed on
 * as text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoList {

    private String id;
    private String name;
    private String description;
    private String area;
    private String calendarId;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getArea() {
        return area;
    }

    public String getCalendarId() {
        return calendarId;
    }
}
