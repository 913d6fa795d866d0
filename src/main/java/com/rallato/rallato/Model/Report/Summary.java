/*
 * Per-device totals of the summary report, deserialized and then only read through getters.
 */
package com.rallato.rallato.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A device summary: speeds in knots, distance and odometers in metres, engine hours in ms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Summary {

    private String deviceName;
    /**
     * The speeds are long here, unlike the double speeds of Stops and Position.
     */
    private long averageSpeed;
    private long maxSpeed;
    private long distance;
    /**
     * Milliseconds despite the name; 7200000 is 2 hours.
     */
    private long engineHours;
    /**
     * endOdometer minus startOdometer gives the metres covered, for example 125600 − 122600 = 3000
     * m, or 3 km.
     */
    private long startOdometer;
    private long endOdometer;

    public String getDeviceName() {
        return deviceName;
    }

    public long getAverageSpeed() {
        return averageSpeed;
    }

    public long getMaxSpeed() {
        return maxSpeed;
    }

    public long getDistance() {
        return distance;
    }

    public long getEngineHours() {
        return engineHours;
    }

    public long getStartOdometer() {
        return startOdometer;
    }

    public long getEndOdometer() {
        return endOdometer;
    }
}
