package com.rallato.rallato.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A command sent to a device; set("data", text) puts its text into the attributes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Command extends Extensible {

    private long deviceId;
    private String type;

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
