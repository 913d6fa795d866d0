/*
 * Geofence row read from the server for the attach list. It has only getters, so nothing here
 * changes it once it has been read.
 */
package com.rallato.rallato.Model.GEO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rallato.rallato.Model.Extensible;

/**
 * A geofence offered for attaching to a device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoDeviceGeoList extends Extensible {

    /**
     * Text, the same type as GeoDeviceAttachedList's id, so the two can be matched with equals and
     * no number parse.
     */
    private String id;
    private String name;
    private String description;
    private String area;
    private long calendarId;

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

    public long getCalendarId() {
        return calendarId;
    }
}
