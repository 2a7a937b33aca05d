/*
 * Holds the SDK configuration in final fields copied from a Builder. The builder starts the NFC,
 * network and event parameters at defaults, leaves the application id and environment null until
 * set, and returns itself from every setter for chaining. build copies the values it holds at that
 * moment, so later setter calls do not change a configuration already built.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.mobilekeys.api.network.NetworkParameters;
import com.assaabloy.mobilekeys.api.tsm.Environment;

/**
 * The application's configuration of the SDK, built with {@link Builder}.
 */
public final class ApiConfiguration {

    private final String applicationId;
    private final Environment environment;
    private final NfcParameters nfcParameters;
    private final NetworkParameters networkParameters;
    private final EventParameters eventParameters;

    /**
     * Reads the builder's private fields directly, which access to a nested class allows.
     */
    private ApiConfiguration(Builder builder) {
        this.applicationId = builder.applicationId;
        this.environment = builder.environment;
        this.nfcParameters = builder.nfcParameters;
        this.networkParameters = builder.networkParameters;
        this.eventParameters = builder.eventParameters;
    }

    /** The application's id, sent to the server and to analytics. */
    public String applicationId() {
        return applicationId;
    }

    /** The server environment the endpoint must belong to, or {@code null} for any. */
    public Environment environment() {
        return environment;
    }

    public NfcParameters nfcParameters() {
        return nfcParameters;
    }

    public NetworkParameters networkParameters() {
        return networkParameters;
    }

    public EventParameters eventParameters() {
        return eventParameters;
    }

    public static class Builder {
        private String applicationId;
        private Environment environment;
        /**
         * Each builder creates its own default objects, so builders share a parameter object only
         * when the caller passes the same one to each.
         */
        private NfcParameters nfcParameters = new NfcParameters();
        private NetworkParameters networkParameters = new NetworkParameters();
        /**
         * Passing null to a setter stores null in place of the default.
         */
        private EventParameters eventParameters = new EventParameters(null);

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setEnvironment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public Builder setNfcParameters(NfcParameters nfcParameters) {
            this.nfcParameters = nfcParameters;
            return this;
        }

        public Builder setNetworkParameters(NetworkParameters networkParameters) {
            this.networkParameters = networkParameters;
            return this;
        }

        public Builder setEventParameters(EventParameters eventParameters) {
            this.eventParameters = eventParameters;
            return this;
        }

        /**
         * Nothing is checked here, so an unset application id or environment stays null in the
         * result.
         */
        public ApiConfiguration build() {
            return new ApiConfiguration(this);
        }
    }
}
