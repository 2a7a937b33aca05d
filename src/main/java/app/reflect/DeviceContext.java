package app.reflect;

import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfile;

/**
 * What a reader tells about itself in the manufacturer data of its advertisement: one byte of flags, then the
 * version of the communication profile it speaks.
 */
public class DeviceContext {
    private static final int FLAG_CONNECT_REQUESTED = 0x01;
    private static final int FLAG_NETWORK_SUPPORTED = 0x02;

    private final byte[] data;
    private final Flags flags;

    public DeviceContext(byte[] data) {
        // Null or short data reads as zeros: no flags set and profile version 0.
        this.data = data != null ? data : new byte[0];
        // Data {0x03, 0x02} means connect requested, network supported and profile 2.
        this.flags = new Flags(this.data.length > 0 ? this.data[0] : 0);
    }

    public Flags flags() {
        return flags;
    }

    public boolean isNetworkSupported() {
        return flags.isNetworkSupported();
    }

    public CommunicationProfile getCommunicationProfile() {
        // The second byte is passed as a signed byte.
        return new CommunicationProfile(data.length > 1 ? data[1] : 0);
    }

    /**
     * The flag byte of the reader's advertisement.
     */
    public static final class Flags {
        private final int value;

        Flags(int value) {
            this.value = value;
        }

        /**
         * @return true when the reader asks the phone to connect to it (DUAL mode then advertises)
         */
        public boolean isConnectRequested() {
            return (value & FLAG_CONNECT_REQUESTED) != 0;
        }

        public boolean isNetworkSupported() {
            return (value & FLAG_NETWORK_SUPPORTED) != 0;
        }
    }
}
