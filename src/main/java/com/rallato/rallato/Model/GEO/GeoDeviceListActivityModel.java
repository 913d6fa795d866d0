/*
 * One device row for the geofence and maintenance device lists. It joins the device's own fields
 * with fields taken from its last position, and Jackson fills it through the setters while
 * ignoring unknown properties. MaintenanceDeviceListActivityModel reuses it unchanged.
 */
package com.rallato.rallato.Model.GEO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A device row of the geofence and maintenance device lists; the fields after lastUpdate come
 * from the last position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoDeviceListActivityModel {

    private long id;
    private String name;
    /**
     * Status is kept as the text it arrives in; nothing here turns it into a fixed set of values.
     */
    private String status;
    private String category;
    private boolean disabled;
    private String contact;
    private String uniqueId;
    private long positionId;
    /**
     * lastUpdate and fixTime are parsed into Date, while activationdate below stays raw text.
     */
    private Date lastUpdate;
    /**
     * A plain int that is 0 when the source gives no value.
     */
    private int imageId;
    private String address;
    /**
     * latitude and longitude have setters but no getters here, so they can be filled in but are
     * not read back from this class.
     */
    private double latitude;
    private double longitude;
    private double speed;
    private Date fixTime;
    /**
     * Its all-lowercase name is the JSON key it binds to, since Jackson derives the property from
     * setActivationdate and getActivationdate.
     */
    private String activationdate;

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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The get prefix on a boolean still maps to the property "disabled".
     */
    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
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

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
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

    public String getActivationdate() {
        return activationdate;
    }

    public void setActivationdate(String activationdate) {
        this.activationdate = activationdate;
    }
}
