/*
 * Groups arrays of positions, devices, notifications and events in one public-field object.
 */
package com.rallato.rallato.Model;

public class Update {

    public Position[] positions;
    public Device[] devices;
    public Notification[] notifications;
    public LocalNotification[] events;

}
