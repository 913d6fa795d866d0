/*
 * One trip of the trips report, with a setter for every field, so a trip can be built or changed
 * in code as well as read.
 */
package com.rallato.rallato.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A trip of the trips report: distance in metres, speeds in knots, duration in ms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Trip {

    /**
     * Metres as a long; 122600 is 122.6 km.
     */
    private long distance;
    /**
     * Knots as a long; at 1.852 km/h per knot, 20 knots is about 37 km/h.
     */
    private long averageSpeed;
    private long maxSpeed;
    /**
     * Milliseconds; 5400000 is 1 h 30 min. It is stored as given and not worked out from startTime
     * and endTime.
     */
    private long duration;
    private String startAddress;
    private String endAddress;
    /**
     * startTime and endTime bound the trip, and startAddress and endAddress describe its two ends.
     */
    private Date startTime;
    private Date endTime;

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public long getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(long averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public long getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(long maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
