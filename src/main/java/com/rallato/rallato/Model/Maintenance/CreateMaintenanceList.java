/*
 * Maintenance entry sent when one is created and read back from the answer. Here start and period
 * are numbers, not the text that MaintenanceList holds.
 */
package com.rallato.rallato.Model.Maintenance;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body and answer of a maintenance creation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateMaintenanceList {

    /**
     * 0 until the server's answer supplies the new id.
     */
    private long id;
    private String name;
    private String type;
    /**
     * A double, while MaintenanceList keeps start as a String, so a value copied from there has to
     * be parsed first, for example "5000" becomes 5000.0.
     */
    private double start;
    private double period;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getStart() {
        return start;
    }

    public void setStart(double start) {
        this.start = start;
    }

    public double getPeriod() {
        return period;
    }

    public void setPeriod(double period) {
        this.period = period;
    }
}
