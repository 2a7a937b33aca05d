/*
 * Records one phone-to-reader session as timed event lines and keeps its outcome fields for a text
 * summary. The constructor and onClose() write the start and end banners; onConnect, onDisconnect,
 * the fragment methods, onTimeout and onClose(OpeningStatus) each build an event string and pass
 * it to logEvent, which adds the time since the first event and since the previous one.
 * onEotReceived, onTimeout and onClose(OpeningStatus) all overwrite openingStatus, so the last one
 * called wins. getReport reads the fields as they stand when it is called.
 */
package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.reflect.TimeoutType;
import app.reflect.ReaderDisconnectCode;
import app.reflect.XorShiftRandom;
import app.reflect.SplitMixRandom;
import app.reflect.CharCodesD;
import app.reflect.CharCodesA;
import internal.StringDecoder;

/**
 * Generate a human readable report of a Reader - Mobile device session
 */
public class BleSessionReport {
    private static final Logger LOGGER = LoggerFactory.getLogger(BleSessionReport.class);

    private final OpeningTriggerAction openingRequest;
    /**
     * Zero means no event has been logged yet; the first logEvent sets both times from the same
     * reading.
     */
    private long startTime = 0;
    private long lastEventTime = 0;
    private SessionState disconnectState;
    /**
     * Stays as a failure unless an EOT, a timeout or onClose(OpeningStatus) replaces it, so a
     * session ending with none of these reports BLUETOOTH_COMMUNICATION_FAILED.
     */
    private OpeningStatus openingStatus = OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED;
    /**
     * Holds whatever count onConnect last received; onDisconnect and getReport describe it as
     * attempts remaining.
     */
    private int connectionAttempts;
    private ReaderDisconnectCode readerDisconnectCode;

    public enum TIMEOUT_TYPE {
        NONE,
        READER_APDU,
        READER_FRAGMENT,
        READER_BLE
    }

    /**
     * Stays NONE until onTimeout maps a reader timeout; it is never reset afterwards.
     */
    private TIMEOUT_TYPE readerTimeoutType = TIMEOUT_TYPE.NONE;

    private static final String LINE_SEPARATOR  = System.getProperty("line.separator");
    private static final String MESSAGE_INLINE_SEPARATOR = " # ";
    private static final String SENT_PREFIX = "phone -> reader";
    private static final String RECEIVED_PREFIX = "phone <- reader";

    public BleSessionReport(OpeningTriggerAction openingRequest) {
        this.openingRequest = openingRequest;
        String mac = openingRequest.getReaderAddress();
        logMessage("======== Start BLe session with device " + mac + " ========");
    }

    private void logMessage(String message) {
    }

    public void logEvent(String event) {
        try {
            // the event time in milliseconds comes from a static method looked up by reflection
            Method timeMethod = Class.forName(StringDecoder.decodeWithTwoKeys("",
                    (char) (SplitMixRandom.nextInt() ^ 0x980404ef),
                    (char) (CharCodesD.code() ^ 0x4cdef9a7)))
                    .getMethod(StringDecoder.decodeWithTwoKeys("",
                    (char) (CharCodesA.code() ^ 0xba093ecf),
                    (char) (XorShiftRandom.nextInt() ^ 0xaa995517)));
            Object result;
            try {
                result = timeMethod.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            long eventTime = (Long) result;

            // Example: events at 1000, 1250 and 1400 ms give duration 0 and delta 0, then 250 and
            // 250, then 400 and 150.
            if (startTime == 0){
                startTime = eventTime;
                lastEventTime = eventTime;
            }

            long duration = eventTime - startTime;
            long delta = eventTime - lastEventTime;
            String message = "Event: " + event
                    + ", duration: " + duration + "ms"
                    + ", delta: " + delta + "";
            logMessage(message);
            lastEventTime = eventTime;
        } catch (Throwable throwable) {
            // The throwable, including the cause unwrapped from InvocationTargetException,
            // propagates unchanged and unwrapped, even when it is checked.
            throw rethrow(throwable);
        }
    }

    public void onConnect(int connectionAttempts) {
        this.connectionAttempts = connectionAttempts;
        String reader = openingRequest.getReaderAddress();
        String event = "Connect to device: " + reader + ", attempt: " + connectionAttempts;
        logEvent(event);
    }

    public void onDisconnect(SessionState disconnectState) {
        this.disconnectState = disconnectState;
        // readerDisconnectCode is null here unless onEotReceived ran earlier, and it then prints
        // as "null".
        String event = "Disconnecting from device, with "
                + connectionAttempts +
                " connections attempts remaining, reader close code: "
                + readerDisconnectCode;
        logEvent(event);
    }

    public void fragmentReceived(byte[] fragment) {
        // The fragment must not be null, because its length is read below.
        String data = HexUtils.toHex(fragment);

        String event = String.format("", RECEIVED_PREFIX,  fragment.length, data);
        logEvent(event);
    }

    public void sendingFragment(byte[] fragment) {
        String data = HexUtils.toHex(fragment);
        // A null fragment is counted as length 0.
        String event = String.format("", SENT_PREFIX,  fragment == null ? 0 : fragment.length, data);
        logEvent(event);
    }

    public void onEotReceived(ReaderDisconnectCode code) {
        // The code must not be null, and the opening status is taken from it.
        this.openingStatus = code.getStatus();
        this.readerDisconnectCode = code;
    }

    public void onClose() {
        // The address stays empty when there is no request.
        String mac = "";
        if (openingRequest != null) {
            mac = openingRequest.getReaderAddress();
        }

        logMessage("======== End BLe session with device " + mac + " ========");
    }

    public TIMEOUT_TYPE getReaderTimeoutType() {
        return readerTimeoutType;
    }


    public void onTimeout(TimeoutType timeoutType) {
        // READER_BLE_COMMUNICATION and READER_DISCONNECT both map to READER_BLE; any other type
        // leaves the previous timeout type in place, though the status below still becomes
        // TIMED_OUT.
        switch (timeoutType) {
            case READER_APDU:
                readerTimeoutType = TIMEOUT_TYPE.READER_APDU;
                break;
            case READER_BLE_COMMUNICATION:
            case READER_DISCONNECT:
                readerTimeoutType = TIMEOUT_TYPE.READER_BLE;
                break;
            case READER_FRAGMENT:
                readerTimeoutType = TIMEOUT_TYPE.READER_FRAGMENT;
                break;
            default:
                break;
        }
        openingStatus = OpeningStatus.TIMED_OUT;
        logEvent("Timeout: " + timeoutType.name());
    }

    public void onClose(OpeningStatus openingStatus) {
        // Replaces any status set earlier by an EOT or a timeout.
        this.openingStatus = openingStatus;
        logEvent("Closing with opening status: " + openingStatus);
    }

    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }

    public SessionState getDisconnectState() {
        return disconnectState;
    }

    public OpeningTriggerAction getOpeningRequest() {
        return openingRequest;
    }

    public ReaderDisconnectCode getReaderDisconnectCode() {
        return readerDisconnectCode;
    }

    @Override
    public String toString() {
        // The session label depends on the request's own toString.
        return "Session # " +openingRequest;
    }

    /**
     * Builds a line for each field that is set, in this order: attempts remaining, opening status,
     * disconnect state, reader code, and then the timeout type, which always appears and reads
     * NONE if no reader timeout was seen.
     */
    public String getReport() {
        StringBuilder sb = new StringBuilder(toString());
        sb.append(LINE_SEPARATOR).append("Connection attempts remaining: ").append(connectionAttempts);

        if (openingStatus != null) {
            sb.append(LINE_SEPARATOR).append("Opening status: ").append(openingStatus);
        }

        if (disconnectState != null)  {
            sb.append(LINE_SEPARATOR).append("Disconnect state: ").append(disconnectState);
        }

        if (readerDisconnectCode != null) {
            sb.append(LINE_SEPARATOR).append("PeripheralDevice code: ").append(readerDisconnectCode);
        }
        sb.append(LINE_SEPARATOR).append("PeripheralDevice Timeout type: ").append(readerTimeoutType);
        return sb.toString();
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
