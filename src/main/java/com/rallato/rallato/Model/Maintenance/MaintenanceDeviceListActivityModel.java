package com.rallato.rallato.Model.Maintenance;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rallato.rallato.Model.GEO.GeoDeviceListActivityModel;

/**
 * A device row of the maintenance device list; the same row as the geofence device list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaintenanceDeviceListActivityModel extends GeoDeviceListActivityModel {
}
