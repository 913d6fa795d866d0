/*
 * Holds the editable fields of one device as a request body; Jackson reads and writes each private
 * field through its getter and setter, and ignoreUnknown lets extra server fields pass without
 * failing. Free values beyond these fields travel in the attributes map inherited from Extensible.
 */
package com.rallato.rallato.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

/**
 * Body of a device update.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceUpdate extends Extensible {

    /**
     * A primitive long, so an id that was never set goes out as 0 rather than null.
     */
    private long id;
    private String name;
    private String uniqueId;
    private String phone;
    private String model;
    private String contact;
    private String category;
    /**
     * Read through getDisabled rather than isDisabled; Jackson still names the property
     * "disabled", because a boolean getter with a get prefix maps to the bare name.
     */
    private boolean disabled;
    private long positionId;
    private long groupId;
    /**
     * Null until a body supplies geofenceIds. The getter returns this list itself, so a caller
     * that edits it changes this object.
     */
    private List<Long> geofenceIds;
    /**
     * Parsed into a Date by the mapper, unlike the text fields; it stays null when absent.
     */
    private Date lastUpdate;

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

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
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

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public long getPositionId() {
        return positionId;
    }

    public void setPositionId(long positionId) {
        this.positionId = positionId;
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

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
