/*
 * Plain holder with a getter and setter for each field, filled by Jackson from device JSON; JSON
 * properties with no matching field are skipped instead of failing the parse. Only category and
 * model lack setters.
 */
package com.rallato.rallato.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A device from the device list or a pushed update. Image, ignition, distance,
 * position and address fields are filled in by the app from the device's last position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {

    private long id;
    private String name;
    private String status;
    private String category;
    private long positionId;
    private Date lastUpdate;
    private String model;
    private String phone;
    /**
     * An int set by the app; it stays 0, Java's default, until then.
     */
    private int imageId;
    /**
     * Text rather than a boolean, so an unknown ignition state stays null instead of reading as
     * false.
     */
    private String ignition;
    /**
     * Stored as text, so it must be parsed before it can be summed or compared as a number.
     */
    private String totalDistance;
    /**
     * Latitude and longitude are 0.0 until set, which is also a real point, so the value alone
     * cannot show that no position was copied in.
     */
    private double latitude;
    private double longitude;
    private String address;
    private double speed;
    private Date fixTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * With no setter, Jackson finds the property through this getter and writes category straight
     * into the private field; app code cannot change it.
     */
    public String getCategory() {
        return category;
    }

    public long getPositionId() {
        return positionId;
    }

    public void setPositionId(long positionId) {
        this.positionId = positionId;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Like category, model can be filled by Jackson but not changed by app code.
     */
    public String getModel() {
        return model;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getIgnition() {
        return ignition;
    }

    public void setIgnition(String ignition) {
        this.ignition = ignition;
    }

    public String getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(String totalDistance) {
        this.totalDistance = totalDistance;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public void setFixTime(Date fixTime) {
        this.fixTime = fixTime;
    }
}
