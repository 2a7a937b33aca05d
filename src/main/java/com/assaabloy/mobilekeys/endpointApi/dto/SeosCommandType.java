/*
 * Enumerates the kinds of SEOS command, including SKMS action updates.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public enum SeosCommandType {

    ISSUE,
    REVOKE,
    UPDATE,
    UNINSTALL,
    MIGRATE,
    POLL,
    PERSONALIZE,
    SKMS_ACTION_UPDATE,
}
