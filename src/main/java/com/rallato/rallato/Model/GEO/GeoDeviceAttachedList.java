package com.rallato.rallato.Model.GEO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A geofence attached to a device; only its id is compared.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoDeviceAttachedList {

    private String id;

    public String getId() {
        return id;
    }
}
