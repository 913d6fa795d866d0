package com.rallato.rallato.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A notification pushed with an update; no field is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Notification {
}
