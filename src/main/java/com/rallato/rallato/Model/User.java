/*
 * The signed-in user as read from the server, with getters for every field. password is the only
 * field this class declares a setter for, so it can be filled in before the user goes back. Extra
 * values sit in the inherited attributes map.
 */
package com.rallato.rallato.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The signed-in user. Its fields are sent back whole when the user is updated, so
 * expirationTime keeps the server's own text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends Extensible {

    private long id;
    private String name;
    private String email;
    private String login;
    private String phone;
    /**
     * When true, DevicesInfoActivity hides its send-command button, as DevicesInfoActivityTest
     * checks.
     */
    private boolean readonly;
    private boolean administrator;
    private double latitude;
    private double longitude;
    private int zoom;
    private boolean twelveHourFormat;
    private String coordinateFormat;
    private boolean disabled;
    private String expirationTime;
    /**
     * deviceLimit and userLimit are ints and read as 0 when absent.
     */
    private int deviceLimit;
    private int userLimit;
    private boolean deviceReadonly;
    private String token;
    private boolean limitCommands;
    private String poiLayer;
    /**
     * The only field with a setter declared here, so it is the one this class lets code write
     * before the whole user is sent back.
     */
    private String password;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getLogin() {
        return login;
    }

    public String getPhone() {
        return phone;
    }

    public boolean getReadonly() {
        return readonly;
    }

    public boolean getAdministrator() {
        return administrator;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public boolean getTwelveHourFormat() {
        return twelveHourFormat;
    }

    public String getCoordinateFormat() {
        return coordinateFormat;
    }

    /**
     * An is prefix here, while readonly and administrator use get; Jackson maps both forms to the
     * bare property name.
     */
    public boolean isDisabled() {
        return disabled;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public int getDeviceLimit() {
        return deviceLimit;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public boolean isDeviceReadonly() {
        return deviceReadonly;
    }

    public String getToken() {
        return token;
    }

    public boolean isLimitCommands() {
        return limitCommands;
    }

    public String getPoiLayer() {
        return poiLayer;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
