/*
 * Abstract base for an event record mapped from JSON. It holds an id, a protocol, a linked
 * position id and two timestamps, plus a table of string constants for attribute names and name
 * prefixes. Both timestamps are copied on every get and set, so no caller ever holds the Date
 * stored inside.
 */
package com.rallato.rallato.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Without ignoreUnknown, any JSON property lacking a matching setter would make deserialization
 * fail instead of being dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Event extends Extensible {

    /**
     * PREFIX_ constants are name stems rather than full keys; nothing in this class combines them
     * with anything.
     */
    public static final String PREFIX_TEMP = "temp";
    public static final String PREFIX_ADC = "adc";
    public static final String PREFIX_IO = "io";
    public static final String PREFIX_COUNT = "count";

    /**
     * Plain string constants that this class never reads itself; changing a value changes the name
     * that every user of the constant matches against.
     */
    public static final String KEY_MOTION = "motion";
    public static final String KEY_ARCHIVE = "archive";
    public static final String KEY_DISTANCE = "distance";
    public static final String KEY_TOTAL_DISTANCE = "totalDistance";
    public static final String KEY_HOURS = "hours";

    public static final String KEY_STATUS = "status";
    public static final String KEY_IGNITION = "ignition";
    public static final String KEY_FLAGS = "flags";

    public static final String KEY_ODOMETER = "odometer";
    public static final String KEY_ALARM = "alarm";

    public static final String KEY_POWER = "power";
    public static final String KEY_BATTERY = "battery";
    public static final String KEY_CHARGE = "charge";

    public static final String KEY_IP = "ip";
    public static final String KEY_ORIGINAL = "raw";

    public static final String KEY_INDEX = "index";

    public static final String KEY_HDOP = "hdop";
    public static final String KEY_SATELLITES = "sat";

    public static final String KEY_RPM = "rpm";
    public static final String KEY_VIN = "vin";
    public static final String KEY_APPROXIMATE = "approximate";

    public static final String KEY_THROTTLE = "throttle";

    public static final String KEY_FUEL = "fuel";

    public static final String KEY_OBD_ODOMETER = "obd-odometer";
    public static final String KEY_OBD_SPEED = "obd-speed";

    public static final String KEY_RFID = "rfid";

    public static final String KEY_GPS = "gps";
    public static final String KEY_GSM = "gsm";

    public static final String KEY_CID = "cid";
    public static final String KEY_LAC = "lac";
    public static final String KEY_MCC = "mcc";
    public static final String KEY_MNC = "mnc";

    public static final String KEY_INPUT = "input";
    public static final String KEY_OUTPUT = "output";

    public static final String KEY_TYPE = "type";

    public static final String KEY_EVENT = "event";

    public static final String KEY_VERSION = "version";

    /**
     * id and positionId default to 0 until set, and a stored 0 cannot be told apart from never
     * set.
     */
    private long id;
    private String protocol;
    private Date serverTime;
    private Date deviceTime;

    private long positionId;

    public long getPositionId() {
        return positionId;
    }

    public void setPositionId(long positionId) {
        this.positionId = positionId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Returns a fresh copy, so mutating the result leaves the stored time unchanged; null stays
     * null.
     */
    public Date getServerTime() {
        return serverTime != null ? new Date(serverTime.getTime()) : null;
    }

    /**
     * Stores a copy, so later changes to the caller's Date do not reach this event; null clears
     * the time.
     */
    public void setServerTime(Date serverTime) {
        if (serverTime != null) {
            this.serverTime = new Date(serverTime.getTime());
        } else {
            this.serverTime = null;
        }
    }

    /**
     * Same copy-on-read rule as getServerTime.
     */
    public Date getDeviceTime() {
        return deviceTime != null ? new Date(deviceTime.getTime()) : null;
    }

    /**
     * Same copy-on-write rule as setServerTime.
     */
    public void setDeviceTime(Date deviceTime) {
        if (deviceTime != null) {
            this.deviceTime = new Date(deviceTime.getTime());
        } else {
            this.deviceTime = null;
        }
    }

}
