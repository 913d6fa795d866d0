package com.rallato.rallato.Model.GEO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of a geofence update; the same fields as a creation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class updateGeoModel extends createGeoModel {
}
