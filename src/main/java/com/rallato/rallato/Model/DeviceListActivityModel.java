/*
 * Full device record for the device management screen, read by Jackson with unknown properties
 * ignored, and inheriting Extensible's attribute handling. Every field has both a getter and a
 * setter, so each one, including those copied from the position, is written when the object is
 * serialised.
 */
package com.rallato.rallato.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

/**
 * A device row of the device management list; the fields after uniqueId come from the
 * last position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceListActivityModel extends Extensible {

    /**
     * 0 until Jackson or setId sets it.
     */
    private long id;
    private String name;
    private String status;
    private String category;
    /**
     * Primitive, so a JSON reply without disabled reads as false.
     */
    private boolean disabled;
    private String contact;
    private String phone;
    private String model;
    private String uniqueId;
    private long positionId;
    private Date lastUpdate;
    /**
     * 0 when the JSON has no groupId, Java's default for long.
     */
    private long groupId;
    /**
     * Null, not empty, when the JSON omits geofenceIds. The getter returns this same list object,
     * so changes made through it alter this record.
     */
    private List<Long> geofenceIds;
    /**
     * Set by the app; 0 until then.
     */
    private int imageId;
    private String address;
    /**
     * Latitude and longitude are 0.0 until set, the same value as a genuine point, so zero cannot
     * mark a missing position.
     */
    private double latitude;
    private double longitude;
    private double speed;
    private Date fixTime;
    /**
     * The getter and setter names map this to the all-lower-case JSON property activationdate. It
     * stays plain text, while Jackson turns lastUpdate and fixTime into Date objects.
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
     * Named get rather than is, but Jackson still treats it as the boolean property disabled.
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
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

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public List<Long> getGeofenceIds() {
        return geofenceIds;
    }

    public void setGeofenceIds(List<Long> geofenceIds) {
        this.geofenceIds = geofenceIds;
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
