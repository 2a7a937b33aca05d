/*
 * A SeosCommand carrying the same SKMS command code, function call id and service id as
 * SkmsAction, read through SkmsCommand. With no setters, the three values stay as the constructor
 * set them.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public class SkmsActionUpdate extends SeosCommand implements SkmsCommand {

    private int command;
    private String functionCallId;

    private String serviceId;

    public SkmsActionUpdate(int command, String functionCallId, String serviceId) {
        this.command = command;
        this.functionCallId = functionCallId;
        this.serviceId = serviceId;
    }

    @Override
    public int getCommand() {
        return this.command;
    }

    @Override
    public String getFunctionCallId() {
        return this.functionCallId;
    }

    @Override
    public String getServiceId() {
        return this.serviceId;
    }
}
