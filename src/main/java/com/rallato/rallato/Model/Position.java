package com.rallato.rallato.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A position report of a device. Speed is in knots; attributes hold values such as
 * ignition, alarm and totalDistance.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Position extends Extensible {

    private long deviceId;
    private double latitude;
    private double longitude;
    private double speed;
    private double course;
    private Date fixTime;
    private String address;

    public long getDeviceId() {
        return deviceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public double getCourse() {
        return course;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public String getAddress() {
        return address;
    }
}
