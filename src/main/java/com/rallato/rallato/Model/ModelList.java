/*
 * Bean pairing a model name with start and stop command strings, read from JSON while skipping
 * unknown fields.
 */
package com.rallato.rallato.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ModelList {

    /**
     * Jackson binds through the public accessors, so the JSON names are model, stopCommand and
     * startCommand, not the field case.
     */
    private String Model;
    private String StopCommand;
    private String startCommand;

    public String getModel() {
        return Model;
    }

    public void setModel(String model) {
        Model = model;
    }

    public String getStopCommand() {
        return StopCommand;
    }

    public void setStopCommand(String stopCommand) {
        StopCommand = stopCommand;
    }

    public String getStartCommand() {
        return startCommand;
    }

    public void setStartCommand(String startCommand) {
        this.startCommand = startCommand;
    }
}
