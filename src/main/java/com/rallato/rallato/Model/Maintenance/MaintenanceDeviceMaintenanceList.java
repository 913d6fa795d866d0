package com.rallato.rallato.Model.Maintenance;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rallato.rallato.Model.Extensible;

/**
 * A maintenance entry offered for attaching to a device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaintenanceDeviceMaintenanceList extends Extensible {

    private String id;
    private String name;
    private String type;
    private String start;
    private String period;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getStart() {
        return start;
    }

    public String getPeriod() {
        return period;
    }
}
