/*
 * Leaner device record for pickers, filled by Jackson with unknown properties ignored. The image
 * id, address, speed and fix time have setters but no getters, so only this class can read them
 * back and Jackson leaves them out when writing JSON.
 */
package com.rallato.rallato.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A device row for the device pickers; address, speed and fix time come from its
 * last position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceList {

    private long id;
    private String name;
    private String status;
    private String category;
    private long positionId;
    private Date lastUpdate;
    private int imageId;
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
     * Read-only to the app; because this getter marks category as a property, Jackson fills it
     * through the field.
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

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    /**
     * The Date is stored by reference, not copied, so later changes to the caller's Date object
     * show here.
     */
    public void setFixTime(Date fixTime) {
        this.fixTime = fixTime;
    }
}
