package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * Base of the Seos commands handled through the endpoint API (see SeosCommandType).
 */
public abstract class SeosCommand {
}
