package com.rallato.rallato.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A copy of a DeviceEvent shown in the events list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceEventTp extends DeviceEvent {
}
