/*
 * One stop of the stops report, deserialized and then only read through getters.
 */
package com.rallato.rallato.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A stop of the stops report: duration in ms, distance in metres, speeds in knots.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Stops {

    private long positionId;
    private String deviceName;
    private Date startTime;
    private Date endTime;
    private String address;
    /**
     * A long in metres; 2500 is 2.5 km.
     */
    private long distance;
    /**
     * A long in ms; 1800000 is 30 min and 5400000 is 1 h 30 min.
     */
    private long duration;
    /**
     * averageSpeed and maxSpeed are doubles here, while Summary and Trip hold speeds as long.
     */
    private double averageSpeed;
    private double maxSpeed;

    public long getPositionId() {
        return positionId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getAddress() {
        return address;
    }

    public long getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }
}
