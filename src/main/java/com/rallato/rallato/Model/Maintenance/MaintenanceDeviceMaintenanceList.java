package com.rallato.rallato.Model.Maintenance;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A maintenance entry offered for attaching to a device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaintenanceDeviceMaintenanceList extends MaintenanceList {
}
