package app.reflect;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;

import kotlin.TuplesKt;

/**
 * Reports the progress of an endpoint setup to the analytics listener.
 */
public class EventReporter {

    private final AnalyticsListener listener;

    public EventReporter(AnalyticsListener listener) {
        this.listener = listener;
    }

    /** The setup failed after the given number of steps. */
    public void reportError(ApiException e, int steps) {
        // The error code is sent by its enum name, so renaming a constant changes the reported
        // value.
        listener.trackEvent(new Record(AnalyticsEvent.EventKind.SETUP_ERROR,
                TuplesKt.to("errorCode", e.getErrorCode().name()),
                TuplesKt.to("steps", steps)));
    }

    /** A command was acknowledged and the server answered with the given status. */
    public void reportCommand(SetupCommand command, int httpStatus) {
        // The command type is reported by enum name, paired with the status the server answered
        // with.
        listener.trackEvent(new Record(AnalyticsEvent.EventKind.SETUP_COMMAND,
                TuplesKt.to("commandType", command.getCommandType().name()),
                TuplesKt.to("httpStatus", httpStatus)));
    }

    /** A command failed with the given error; the server answered its failure acknowledgement with the status. */
    public void reportCommandError(SetupCommand command, InternalErrorCode errorCode, int httpStatus) {
        // Tracked as an HttpStatusException event built from the status and the error code.
        listener.trackEvent(new HttpStatusException(httpStatus, errorCode));
    }

    /** The server answered a redeem request with the given status. */
    public void reportStatus(int httpStatus) {
        listener.trackEvent(new HttpStatusException(httpStatus));
    }

    /** The setup ended on the given server. */
    public void reportServer(String server) {
        // The server goes in as a user super property, not as an event.
        listener.setUserSuperProperty(server);
    }

    /** Registers the super properties again, once the setup changed the stored credentials. */
    public void flush() {
        // Call after the stored credentials change, or the super properties keep their earlier
        // values.
        listener.updateSuperProperties();
    }
}
