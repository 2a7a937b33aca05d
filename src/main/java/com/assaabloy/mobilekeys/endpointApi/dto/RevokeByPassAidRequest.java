/*
 * Carries the list of pass AID strings for a revoke request through plain accessors.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

public class RevokeByPassAidRequest {

    List<String> passAids;

    public List<String> getPassAids() {
        return passAids;
    }

    public void setPassAids(List<String> passAids) {
        this.passAids = passAids;
    }
}
