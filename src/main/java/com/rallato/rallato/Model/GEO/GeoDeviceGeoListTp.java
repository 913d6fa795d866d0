/*
 * Geofence row built for display in the attach list. It copies a geofence's fields through setters
 * and adds attach to mark the geofences the device has.
 */
package com.rallato.rallato.Model.GEO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rallato.rallato.Model.Extensible;

/**
 * A geofence row with attach set to "true" when the device has it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoDeviceGeoListTp extends Extensible {

    private String id;
    private String name;
    private String description;
    private String area;
    private long calendarId;
    /**
     * A String rather than a boolean, and null until set, so a reader has to compare it with
     * "true" instead of testing a flag.
     */
    private String attach;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * area and calendarId have setters but no getters in this class, so they can be filled in but
     * are not read back from it.
     */
    public void setArea(String area) {
        this.area = area;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public String getAttach() {
        return attach;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }
}
