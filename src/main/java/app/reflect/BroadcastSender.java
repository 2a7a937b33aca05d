/*
 * Declares three ways to send a broadcast by action name, plus a helper that fills in an omitted
 * intent argument before it forwards the call to the interface method.
 */
package app.reflect;

import android.content.Intent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BroadcastSender {
    void sendMessage(@NotNull String action);
    void sendMessageWithIntent(@NotNull String action, @Nullable Intent intent);
    void sendBroadcast(@NotNull String action, @NotNull Intent intent);

    public final class DefaultImpls {
        // Bit 2 of the mask marks the intent argument as omitted, so it defaults to null.
        public static void sendMessageWithIntent$default(BroadcastSender sender, String action, Intent intent, int mask, Object marker) {
            // Any non-null marker is rejected with an exception before the sender is called.
            if (marker != null) {
                throw new UnsupportedOperationException(StringDecoder.decode("", (char)(KeyHolder.keyValue() ^ 0x9804049b), (char)(MaskHolder.maskValue() ^ 0x4cdef9a7)));
            } else {
                // With mask = 2 the caller's intent is dropped and null is forwarded, while mask =
                // 0 keeps the intent that was passed.
                if ((mask & 2) != 0) {
                    intent = null;
                }

                sender.sendMessageWithIntent(action, intent);
            }
        }
    }
}
