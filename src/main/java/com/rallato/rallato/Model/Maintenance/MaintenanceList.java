/*
 * Maintenance entry read from the server, with only getters and every field as text. A reader must
 * parse start and period before any arithmetic. MaintenanceDeviceMaintenanceList extends it
 * unchanged.
 */
package com.rallato.rallato.Model.Maintenance;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rallato.rallato.Model.Extensible;

/**
 * A maintenance entry. Start and period are metres, read as text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaintenanceList extends Extensible {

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
