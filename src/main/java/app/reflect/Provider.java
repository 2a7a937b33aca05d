package app.reflect;

/**
 * The kinds of record a {@link Slot} can be; a slot is written with its kind's tag.
 */
public enum Provider {
    PACKET_SENDER
}
