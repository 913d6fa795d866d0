/*
 * Maintenance row built for display in the attach list. It copies a MaintenanceList's text fields
 * through setters and adds attach to mark the entries the device has.
 */
package com.rallato.rallato.Model.Maintenance;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rallato.rallato.Model.Extensible;

/**
 * A maintenance row with attach set to "true" when the device has it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaintenanceDeviceMaintenanceListTp extends Extensible {

    /**
     * Text, like MaintenanceDeviceAttachList's id, so the two can be matched with equals.
     */
    private String id;
    private String name;
    private String type;
    /**
     * start and period stay text, as in MaintenanceList, so they copy across with no conversion.
     */
    private String start;
    private String period;
    /**
     * Null until set; it is a String, so "true" has to be compared as text.
     */
    private String attach;

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getAttach() {
        return attach;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }
}
