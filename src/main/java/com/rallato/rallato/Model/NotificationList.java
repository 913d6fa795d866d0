/*
 * Notification setting read from the server and edited in place through its setters.
 * UpdateNotification extends it unchanged, so an edited setting can be copied into the update
 * body.
 */
package com.rallato.rallato.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A notification setting. The id is kept as text and always as "true" or "false".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationList extends Extensible {

    private String id;
    private String type;
    private String always;
    /**
     * A primitive long, so a setting without a calendar reads as 0.
     */
    private long calendarId;
    /**
     * One String; this class does not split it into separate notificators.
     */
    private String notificators;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAlways() {
        return always;
    }

    public void setAlways(String always) {
        this.always = always;
    }

    public long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public String getNotificators() {
        return notificators;
    }

    public void setNotificators(String notificators) {
        this.notificators = notificators;
    }
}
