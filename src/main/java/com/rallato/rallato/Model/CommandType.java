package com.rallato.rallato.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A command type a device supports.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommandType {

    private String type;

    public String getType() {
        return type;
    }
}
