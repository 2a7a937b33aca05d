/*
 * Enumerates the kinds of setup command a SetupCommand can carry.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public enum SetupCommandType {

    CDM,
    POLL,
    PERSONALIZE,
    AKE,
    SKMS_ACTION
}
