/*
 * Event of the events report. It extends Event with a type, the device and geofence it concerns, a
 * name and a free text field. DeviceEventTp extends it unchanged for the copies shown in the list.
 */
package com.rallato.rallato.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rallato.rallato.Model.Event;

/**
 * An event of the events report.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceEvent extends Event {

    private String type;
    private long deviceId;
    /**
     * 0 when the JSON has no geofenceId, because a long cannot be null.
     */
    private long geofenceId;
    private String name;
    /**
     * Plain text with a setter, so it can be filled in after reading as well as by Jackson.
     */
    private String attrib;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getGeofenceId() {
        return geofenceId;
    }

    public void setGeofenceId(long geofenceId) {
        this.geofenceId = geofenceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAttrib() {
        return attrib;
    }

    public void setAttrib(String attrib) {
        this.attrib = attrib;
    }
}
