/*
 * Turns Android GATT operation callbacks into exceptions. Each completion callback that carries an
 * operation status passes it, with a short operation label, to checkGattStatus. That method throws
 * a GattException when the status is not GATT_SUCCESS. The exception message holds the label, the
 * raw status and GattErrors' text for that status. Connection-state, reliable-write, RSSI and
 * characteristic-change callbacks never check their status, so they raise nothing. Status text for
 * tracing is only computed when the matching log level is enabled.
 */
package app.reflect;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.assaabloy.mobilekeys.api.ble.util.GattErrors;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BluetoothGattCallback that turns a failed GATT status into a GattException.
 */
public class BleGattCallback extends BluetoothGattCallback {
    private static final Logger logger = LoggerFactory.getLogger(BleGattCallback.class);

    // Throws a GattException when the operation reports a non-zero status.
    private void checkGattStatus(int status, String message) {
        // GATT_SUCCESS is 0, so a status of 0 returns with no effect. Any other value, for example
        // 1, goes on to throw.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (logger.isErrorEnabled()) {
                Integer.valueOf(status);
                GattErrors.gattStatusToMessage(status);
            }

            // GattException must be unchecked, because this method declares no throws clause; it
            // leaves the callback and reaches whatever invoked it. The message wraps the caller's
            // label, the numeric status and GattErrors.gattStatusToMessage(status) in fixed text
            // pieces.
            throw new GattException(StringDecoder.decodePair("",
                    (char) (AlphaKey.value() ^ 0xaa9955e0),
                    (char) (BetaKey.value() ^ 0x980404c0)) + message
                    + StringDecoder.decodePair("",
                    (char) (BetaKey.value() ^ 0x98040458),
                    (char) (GammaKey.value() ^ 0x4cdef9ab)) + status
                    + StringDecoder.decodePair("",
                    (char) (DeltaKey.value() ^ 0xba093e59),
                    (char) (BetaKey.value() ^ 0x980404cd))
                    + GattErrors.gattStatusToMessage(status)
                    + StringDecoder.decodeTriple("",
                    (char) (DeltaKey.value() ^ 0xba093e96),
                    (char) (DeltaKey.value() ^ 0xba093e2c),
                    (char) (BetaKey.value() ^ 0x980404ce)), false);
        }
    }

    /**
     * Called when the BluetoothGatt connection state changes.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Connection changes are only traced; a failed status or a dropped connection here never
        // throws.
        if (logger.isTraceEnabled()) {
            Object[] args = {gatt, GattErrors.connectionStateToString(newState),
                    GattErrors.gattConnectionStatusToMessage(status)};
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (logger.isTraceEnabled()) {
            GattErrors.gattStatusToMessage(status);
        }

        // A failed service discovery throws here, after the trace step has seen the status.
        checkGattStatus(status, StringDecoder.decodePair("",
                (char) (DeltaKey.value() ^ 0xba093e16),
                (char) (BetaKey.value() ^ 0x980404cb)));
    }

    /**
     * Callback for a GATT characteristics read operation.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (logger.isTraceEnabled()) {
            Object[] args = {gatt, characteristic, GattErrors.gattStatusToMessage(status)};
        }

        // A failed characteristic read throws with its own label, so the exception shows which
        // operation failed.
        checkGattStatus(status, StringDecoder.decodeTriple("",
                (char) (BetaKey.value() ^ 0x9804043b),
                (char) (BetaKey.value() ^ 0x9804042e),
                (char) (DeltaKey.value() ^ 0xba093ebd)));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (logger.isTraceEnabled()) {
            // The characteristic value is hex-formatted only when tracing is on, so the conversion
            // costs nothing otherwise.
            Object[] args = {gatt, HexUtils.toHex(characteristic.getValue()),
                    GattErrors.gattStatusToMessage(status)};
        }

        checkGattStatus(status, StringDecoder.decodeTriple("",
                (char) (AlphaKey.value() ^ 0xaa99554c),
                (char) (AlphaKey.value() ^ 0xaa995586),
                (char) (DeltaKey.value() ^ 0xba093eb9)));
    }

    /**
     * Callback for when a GATT characteristic has been updated in the target device.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    /**
     * Callback for a GATT descriptor read operation.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (logger.isTraceEnabled()) {
            Object[] args = {gatt, descriptor, GattErrors.gattStatusToMessage(status)};
        }

        // A failed descriptor read throws the same way as a characteristic read, under a different
        // label.
        checkGattStatus(status, StringDecoder.decodeTriple("",
                (char) (AlphaKey.value() ^ 0xaa9955a2),
                (char) (BetaKey.value() ^ 0x98040455),
                (char) (BetaKey.value() ^ 0x980404ca)));
    }

    /**
     * Callback for a GATT descriptor write operation.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (logger.isTraceEnabled()) {
            Object[] args = {gatt, descriptor, GattErrors.gattStatusToMessage(status)};
        }

        // A failed descriptor write throws here with its own label.
        checkGattStatus(status, StringDecoder.decodePair("",
                (char) (GammaKey.value() ^ 0x4cdef969),
                (char) (AlphaKey.value() ^ 0xaa995517)));
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        // Reliable-write completion is only traced, and its status is never checked.
        if (logger.isTraceEnabled()) {
            GattErrors.gattStatusToMessage(status);
        }
    }

    /**
     * Callback reporting the RSSI for a remote device connection.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // The RSSI reading is traced alongside its status, but a failed read raises nothing.
        if (logger.isTraceEnabled()) {
            Object[] args = {gatt, rssi, GattErrors.gattStatusToMessage(status)};
        }
    }

    /**
     * Callback indicating the MTU for a given device connection has changed.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (logger.isTraceEnabled()) {
            Object[] args = {gatt, mtu, GattErrors.gattStatusToMessage(status)};
        }

        // A failed MTU change throws, even though the mtu value arrives with the same call.
        checkGattStatus(status, StringDecoder.decodePair("",
                (char) (BetaKey.value() ^ 0x9804043d),
                (char) (BetaKey.value() ^ 0x980404ce)));
    }
}
