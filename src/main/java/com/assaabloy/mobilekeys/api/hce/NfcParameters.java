package com.assaabloy.mobilekeys.api.hce;

/**
 * How the SDK answers NFC readers through host card emulation.
 */
public class NfcParameters {

    /**
     * Decides, per reader tap, whether NFC is attempted at all.
     */
    public interface NfcPredicate {
        boolean attemptNfc();
    }

    private final boolean attemptNfcWithScreenOff;
    private final NfcPredicate attemptNfcPredicate;
    private final int timeout;
    private final long transactionBackOff;
    private final int numberOfNfcTransactionsNeeded;

    public NfcParameters() {
        // Defaults: no NFC with the screen off, every tap attempted, no session timeout, no
        // back-off, and one tap per opening.
        this(false, () -> true, 0, 0L, 1);
    }

    /**
     * @param timeout                       milliseconds without a command before the session ends; 0 or less: never
     * @param transactionBackOff            milliseconds before a new session may start after the last transaction
     * @param numberOfNfcTransactionsNeeded taps that make one opening
     */
    public NfcParameters(boolean attemptNfcWithScreenOff, NfcPredicate attemptNfcPredicate, int timeout,
                         long transactionBackOff, int numberOfNfcTransactionsNeeded) {
        // Values are stored without checks: a null predicate or a tap count below 1 is not
        // rejected here.
        this.attemptNfcWithScreenOff = attemptNfcWithScreenOff;
        this.attemptNfcPredicate = attemptNfcPredicate;
        this.timeout = timeout;
        this.transactionBackOff = transactionBackOff;
        this.numberOfNfcTransactionsNeeded = numberOfNfcTransactionsNeeded;
    }

    public boolean attemptNfcWithScreenOff() {
        return attemptNfcWithScreenOff;
    }

    public NfcPredicate attemptNfcPredicate() {
        return attemptNfcPredicate;
    }

    public int timeout() {
        return timeout;
    }

    public long transactionBackOff() {
        return transactionBackOff;
    }

    public int numberOfNfcTransactionsNeeded() {
        return numberOfNfcTransactionsNeeded;
    }
}
