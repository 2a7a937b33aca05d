/*
 * Bundles what the secure element reported about the endpoint with an expiry time read from the
 * settings store for its Seos id when the object is built. Each getter derives its answer from the
 * wrapped data: the Seos id from the endpoint parameters, personalization from the endpoint data,
 * and the server from the environment's URL. The expiry time is the only field that can change
 * after construction, through setExpiryTime, and it takes part in equals and hashCode.
 */
package com.assaabloy.mobilekeys.api;

import app.reflect.EndpointData;
import app.reflect.SettingsStore;

import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.SelectionResult;

import java.util.Objects;

/**
 * What the secure element tells of this endpoint: its Seos id, the endpoint data the server stored at setup
 * (environment, direct download URL), and the expiry time kept for the Seos id in the settings.
 */
public class EndpointInfo {

    private final EndpointData endpointData;
    private final Environment environment;
    private final EndpointParameters endpointParameters;
    private final SelectionResult selectionResult;
    private final String accessToken;
    private long expiryTime;

    public EndpointInfo(EndpointData endpointData, Environment environment, EndpointParameters endpointParameters,
                        SelectionResult selectionResult, String accessToken, SettingsStore settingsStore) {
        this.endpointData = endpointData;
        this.environment = environment;
        this.endpointParameters = endpointParameters;
        this.selectionResult = selectionResult;
        this.accessToken = accessToken;
        // getSeosId reads endpointParameters, which is assigned just above, so this lookup must
        // stay after that assignment. The settings store is used only here and is not kept.
        this.expiryTime = settingsStore.getExpiryTime(getSeosId());
    }

    public String getSeosId() {
        return endpointParameters.seosId();
    }

    public boolean isPersonalized() {
        // Any endpoint data other than the UNKNOWN marker counts as personalized.
        return !endpointData.equals(EndpointData.UNKNOWN);
    }

    public String getServer() {
        // A null environment gives a null server instead of an exception.
        return environment != null ? environment.url() : null;
    }

    public String getDirectDownloadURL() {
        return endpointData.directDownloadUrl();
    }

    /** Sets the expiry time kept for this endpoint's Seos id. */
    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EndpointInfo)) {
            return false;
        }
        EndpointInfo other = (EndpointInfo) o;
        // Equality includes the mutable expiry time. Calling setExpiryTime therefore changes both
        // equals and the hash, so don't change it while the instance is a hash set member or a map
        // key.
        return expiryTime == other.expiryTime
                && endpointData.equals(other.endpointData)
                && Objects.equals(environment, other.environment)
                && endpointParameters.equals(other.endpointParameters)
                && Objects.equals(selectionResult, other.selectionResult)
                && Objects.equals(accessToken, other.accessToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpointData, environment, endpointParameters, selectionResult, accessToken, expiryTime);
    }
}
