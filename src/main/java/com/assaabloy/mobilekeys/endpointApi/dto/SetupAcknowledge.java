/*
 * Holds the reply to a setup command: its status, response APDU strings, endpoint properties keyed
 * by EndpointApiProperty, and an invitation code. Fields are set through setters or through the
 * chaining withCommandStatus. Getters return the stored references as they are.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;
import java.util.Map;

public class SetupAcknowledge {

    private CommandStatus commandStatus;
    private List<String> responseApdus;
    private Map<EndpointApiProperty, String> propertyMap;
    private String invitationCode;

    /**
     * Sets the status and returns this object so calls can chain, as in new
     * SetupAcknowledge().withCommandStatus(status).
     */
    public SetupAcknowledge withCommandStatus(CommandStatus commandStatus) {
        setCommandStatus(commandStatus);
        return this;
    }

    public CommandStatus getCommandStatus() {
        return commandStatus;
    }

    public void setCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
    }

    public List<String> getResponseApdus() {
        return responseApdus;
    }

    public void setResponseApdus(List<String> responseApdus) {
        this.responseApdus = responseApdus;
    }

    public Map<EndpointApiProperty, String> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<EndpointApiProperty, String> propertyMap) {
        this.propertyMap = propertyMap;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }
}
