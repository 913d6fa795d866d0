package com.rallato.rallato.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An event pushed with an update; no field is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocalNotification {
}
