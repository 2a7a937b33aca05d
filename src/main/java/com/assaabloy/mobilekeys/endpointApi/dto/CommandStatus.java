package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * Outcome of a setup command, reported to the endpoint API in a SetupAcknowledge.
 */
public enum CommandStatus {
    /**
     * There are only two outcomes; no partial or pending status exists.
     */
    OK,
    FAILED
}
