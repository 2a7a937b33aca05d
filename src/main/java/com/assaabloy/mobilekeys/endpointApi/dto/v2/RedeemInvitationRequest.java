package com.assaabloy.mobilekeys.endpointApi.dto.v2;

import java.util.Map;

/**
 * Request that redeems an invitation code, with the endpoint properties (keyed by their wire names).
 */
public class RedeemInvitationRequest {

    private String invitationCode;
    /**
     * Keys are the wire names of the properties. The caller's map is held as is, and is null until
     * set.
     */
    private Map<String, String> properties;

    public String getInvitationCode() {
        return invitationCode;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
