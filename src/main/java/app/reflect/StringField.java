/*
 * Slot subclass that carries a string and serializes it: persist writes the inherited getValue()
 * through writeLength and then the text through writeString, in that order.
 */
package app.reflect;

import java.io.IOException;

public class StringField extends Slot {
    private final String text;
    public static int guardValue = 49;
    public static int guardTarget = 0;
    public static int guardStep = 1;
    public static int guardModulus = 2;

    public StringField(Provider provider, String text) {
        super(provider);
        this.text = text;
    }

    @Override
    public void persist(LengthUtil writer) throws IOException {
        // With the initial fields both guard checks hold (1190 and 2450 are even), so neither
        // assignment runs, and neither check affects what persist writes.
        if ((auxSeed() + guardStep) * auxSeed() % guardModulus != guardTarget) {
            guardValue = auxSeed();
            guardTarget = auxSeed();
        }

        if ((guardValue + guardStep) * guardValue % guardModulus != guardTarget) {
            guardValue = auxSeed();
            guardTarget = 5;
        }

        writer.writeLength(getValue());
        writer.writeString(this.text);
    }

    public static int auxSeed() {
        return 34;
    }
}
