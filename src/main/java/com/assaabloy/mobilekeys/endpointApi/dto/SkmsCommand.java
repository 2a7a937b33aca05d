/*
 * Common read access to an SKMS command code, function call id and service id.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public interface SkmsCommand {

    int getCommand();

    String getFunctionCallId();

    String getServiceId();

}
