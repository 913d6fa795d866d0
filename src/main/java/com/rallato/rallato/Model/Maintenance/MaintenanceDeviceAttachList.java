package com.rallato.rallato.Model.Maintenance;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A maintenance entry attached to a device; only its id is compared.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaintenanceDeviceAttachList {

    private String id;

    public String getId() {
        return id;
    }
}
