/*
 * Position of the route report. It adds the position's own id and the server's receive time to
 * Position's fields, and both can only be read.
 */
package com.rallato.rallato.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rallato.rallato.Model.Position;

import java.util.Date;

/**
 * A position of the route report.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Route extends Position {

    private long id;
    /**
     * Kept apart from fixTime, which Position carries.
     */
    private Date serverTime;

    public long getId() {
        return id;
    }

    public Date getServerTime() {
        return serverTime;
    }
}
