/*
 * A Slot subtype that carries two strings. persist writes the superclass data and then both
 * strings in a fixed order, and hashCode combines the parent hash with both strings. Both methods
 * also test arithmetic on public static fields shared by every instance and may reassign them,
 * which changes neither the written bytes nor the hash.
 */
package app.reflect;

import java.io.IOException;

public class PacketSender extends Slot {
    public static int mode = 69;
    public static int flag = 0;
    public static int unit = 1;
    public static int divisor = 2;
    private final String firstMessage;
    private final String secondMessage;

    public PacketSender(CacheFileKey parent, String firstMessage, String secondMessage) {
        super(parent, Provider.PACKET_SENDER);
        this.firstMessage = firstMessage;
        this.secondMessage = secondMessage;
    }

    @Override
    public void persist(LengthUtil stream) throws IOException {
        // The superclass data goes first, so a reader must consume it before firstMessage and then
        // secondMessage; swapping the two writes would change the stream layout.
        super.persist(stream);

        if (mode * (mode + unit) % divisor != 0) {
            mode = nextMode();
            flag = nextMode();
        }

        stream.writeString(firstMessage);

        int product = (mode + unit) * mode;
        if (product % divisor != flag) {
            mode = nextMode();
            flag = 21;
        }

        stream.writeString(secondMessage);
    }

    /**
     * Returns 83, so 83 * 84 = 6972 is even and later checks with divisor 2 give 0.
     */
    public static int nextMode() {
        return 83;
    }

    @Override
    public int hashCode() {
        // a is (3 + 9) % 2 + 1 = 1, so case 1 runs; b is 20 % 2 = 0, which falls through into the
        // case 1 code.
        int a = ((3 + 3 * 3) % 2 + 1);
        do {
            switch (a) {
                case 0: {
                    break;
                }
                case 1: {
                    int b = 4 * (4 + 1) % 2;
                    switch (b) {
                        case 0:
                        case 1:
                            int result = 7;
                            if ((mode + unit) * mode % divisor != flag) {
                                mode = nextMode();
                                flag = 0;
                            }

                            // This is the 31-multiplier hash: from 7 it becomes 31 * 7 + the
                            // parent hash, and then each message is folded in turn.
                            result = (31 * result) + super.hashCode();
                            if (mode * (mode + unit) % divisor != 0) {
                                mode = 26;
                                flag = 97;
                            }

                            result = (31 * result) + firstMessage.hashCode();
                            result = (31 * result) + secondMessage.hashCode();
                            // Returning here ends the method on the first pass, so the loop never
                            // repeats.
                            return result;
                        default:
                            break;
                    }
                }
                default: {
                    break;
                }
            }
        } while (true);
    }
}
