package com.rallato.rallato.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of a notification update, copied from a NotificationList.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateNotification extends NotificationList {
}
