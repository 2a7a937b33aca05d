package app.reflect;

import java.io.IOException;

/**
 * A record below a {@link CacheFileKey}, written as its kind's tag and then its own fields.
 */
public abstract class Slot {

    private final Provider provider;

    protected Slot(Provider provider) {
        this.provider = provider;
    }

    protected Slot(CacheFileKey parent, Provider provider) {
        this(provider);
        // The slot joins its parent's children on construction, in construction order.
        parent.getChildren().add(this);
    }

    public int getValue() {
        // The provider's enum ordinal is the tag written, so reordering the Provider constants
        // changes the stored format.
        return provider.ordinal();
    }

    public void persist(LengthUtil stream) throws IOException {
        stream.writeLength(getValue());
    }
}
