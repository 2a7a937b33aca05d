/*
 * Reports whether the device is interactive: it looks up a system service under a decoded name,
 * casts the result to PowerManager and returns isInteractive.
 */
package app.reflect;

import android.content.Context;
import android.os.PowerManager;

public final class DeviceCapabilities {

    private DeviceCapabilities() {}

    public static boolean isDeviceInteractive(Context context) {
        PowerManager pm =
                (PowerManager) context.getSystemService(StringDecoder.decodeString("",
                        (char) (CharKeyC.nextCharB() ^ 0x4cdef9fb),
                        (char) (CharKeyC.nextCharB() ^ 0x4cdef9a5)));
        return pm.isInteractive();
    }
}
