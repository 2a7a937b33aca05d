package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;

/**
 * An endpoint property supplied by the application (for example its push id), sent to the endpoint API with the
 * properties the SDK collects itself.
 */
public final class ApplicationProperty {
    private final EndpointApiProperty property;
    private final String value;

    /**
     * Neither argument is checked; a null value is kept and returned as it is.
     */
    public ApplicationProperty(EndpointApiProperty property, String value) {
        this.property = property;
        this.value = value;
    }

    public EndpointApiProperty getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }
}
