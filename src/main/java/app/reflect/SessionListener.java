package app.reflect;

import com.assaabloy.seos.access.apdu.StatusWord;

import org.slf4j.Logger;

/**
 * Listener of one reader session: it gives the events to post when the session opens, ends or meets a status word,
 * and the event bus to post them on.
 */
public interface SessionListener {

    ConnectionController getEventBus();

    Logger getLogger();

    String getDescription();

    /** The event to post when the session opens, or null. */
    Object getOpenedEvent();

    /** The event to post when the session ends, or null. */
    Object getClosedEvent();

    /** The event to post for a status word other than 9000, or null. */
    Object handleStatusWord(StatusWord statusWord);

    void dispatch(ApduResponse apduResponse);

    /**
     * By default an error needs no action.
     */
    default void onError() {
    }
}
