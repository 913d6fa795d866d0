package com.rallato.rallato.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer to setting a user notification; no field is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SetNotification {
}
