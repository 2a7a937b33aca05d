/*
 * Turns GATT status codes and connection states, as delivered to BluetoothGatt callbacks, into
 * readable names for logs. The connection-status lookup checks its own link-layer codes first and
 * then falls back to the general status table, so one call covers both kinds of code. Unknown
 * values keep their number in the returned text, so nothing is lost from a log line.
 */
package com.assaabloy.mobilekeys.api.ble.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * Log texts for GATT status codes and connection states.
 */
public final class GattErrors {
    /**
     * Status codes with no public constant on BluetoothGatt, declared here with their raw values;
     * GATT_ERROR is used by the general status table, the other four only by the connection-status
     * table.
     */
    private static final int GATT_ERROR = 0x85;
    private static final int GATT_CONN_TIMEOUT = 0x08;
    private static final int GATT_CONN_TERMINATE_PEER_USER = 0x13;
    private static final int GATT_CONN_TERMINATE_LOCAL_HOST = 0x16;
    private static final int GATT_CONN_FAIL_ESTABLISH = 0x3E;

    private GattErrors() {
    }

    /**
     * Names a status from an operation callback; a value matched by no case, for example 99, gives
     * GATT_UNKNOWN_STATUS_99.
     */
    public static String gattStatusToMessage(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED";
            case GATT_ERROR:
                return "GATT_ERROR";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            default:
                return "GATT_UNKNOWN_STATUS_" + status;
        }
    }

    /**
     * Names a BluetoothProfile connection state; any unmatched state gives STATE_UNKNOWN_ followed
     * by its number.
     */
    public static String connectionStateToString(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return "STATE_UNKNOWN_" + state;
        }
    }

    /**
     * Names the status that comes with a connection-state change: link-layer reasons are matched
     * here first, and anything else goes on to gattStatusToMessage, so 0x85 still gives GATT_ERROR
     * and 99 gives GATT_UNKNOWN_STATUS_99.
     */
    public static String gattConnectionStatusToMessage(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case GATT_CONN_TIMEOUT:
                return "GATT_CONN_TIMEOUT";
            case GATT_CONN_TERMINATE_PEER_USER:
                return "GATT_CONN_TERMINATE_PEER_USER";
            case GATT_CONN_TERMINATE_LOCAL_HOST:
                return "GATT_CONN_TERMINATE_LOCAL_HOST";
            case GATT_CONN_FAIL_ESTABLISH:
                return "GATT_CONN_FAIL_ESTABLISH";
            default:
                return gattStatusToMessage(status);
        }
    }
}
