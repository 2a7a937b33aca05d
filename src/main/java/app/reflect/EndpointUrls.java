package app.reflect;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The URLs of the endpoint API below the base URL of an environment.
 */
public final class EndpointUrls {

    private static final String INVITATIONS = "/invitations";
    private static final String COMMANDS = "/commands/";

    private EndpointUrls() {
    }

    /** The URL an invitation code is redeemed at. */
    public static String buildInvitationsUrl(String serverUrl) {
        return base(serverUrl) + INVITATIONS;
    }

    /** The URL the acknowledgement of a command is sent to. */
    public static String buildUrl(String serverUrl, String commandId) {
        try {
            // commandId is form-encoded, so "a b/c" becomes "a+b%2Fc".
            return base(serverUrl) + COMMANDS + URLEncoder.encode(commandId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static String base(String serverUrl) {
        // Only one trailing slash is removed: "x//" becomes "x/".
        return serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
    }
}
