/*
 * Collects the endpoint properties of a redeem request into an insertion-ordered map keyed by wire
 * name. The settings' app id, public key and access token go in first, then the OS release,
 * manufacturer and model, then any application properties the caller passes. Each value goes
 * through put, which leaves out nulls.
 */
package app.reflect;

import android.os.Build;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the endpoint properties sent with a redeem request, keyed by their wire names.
 */
public final class RequestPropertiesBuilder {

    private RequestPropertiesBuilder() {
    }

    public static Map<String, String> buildProperties(MobileKeysContext context, ApplicationProperty[] properties) {
        Map<String, String> values = new LinkedHashMap<>();
        SettingsStore settings = context.getSettings();
        put(values, EndpointApiProperty.APPLICATION_ID, settings.getAppId());
        put(values, EndpointApiProperty.PUBLIC_KEY, settings.getPublicKey());
        put(values, EndpointApiProperty.ACCESS_TOKEN, settings.getAccessToken());
        put(values, EndpointApiProperty.OS_VERSION, Build.VERSION.RELEASE);
        put(values, EndpointApiProperty.DEVICE_MANUFACTURER, Build.MANUFACTURER);
        put(values, EndpointApiProperty.DEVICE_MODEL, Build.MODEL);
        // A null array adds nothing, and the map holds only the built-in values.
        if (properties != null) {
            for (ApplicationProperty property : properties) {
                // Caller properties come last, so one that shares a wire name with a built-in
                // property replaces that value while the key keeps its first position.
                put(values, property.getProperty(), property.getValue());
            }
        }
        return values;
    }

    private static void put(Map<String, String> values, EndpointApiProperty property, String value) {
        if (value != null) {
            values.put(property.value(), value);
        }
    }
}
