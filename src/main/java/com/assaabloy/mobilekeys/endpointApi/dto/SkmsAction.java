/*
 * A setup command carrying an SKMS command code, a function call id and a service id. These are
 * read through the SkmsCommand interface and can be changed through setters.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public class SkmsAction extends SetupCommand implements SkmsCommand {

    private int command;
    private String functionCallId;

    private String serviceId;

    /**
     * The type goes straight to the base class, so callers choose it; nothing here forces
     * SKMS_ACTION.
     */
    public SkmsAction(SetupCommandType type, int command, String functionCallId, String serviceId) {
        super(type);
        this.command = command;
        this.functionCallId = functionCallId;
        this.serviceId = serviceId;
    }

    @Override
    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    @Override
    public String getFunctionCallId() {
        return functionCallId;
    }

    public void setFunctionCallId(String functionCallId) {
        this.functionCallId = functionCallId;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
}
