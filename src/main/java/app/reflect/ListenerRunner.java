package app.reflect;

/**
 * Delivers the result of a task on the executor it is handed to.
 */
public class ListenerRunner implements Runnable {

    private final SyncResult result;

    public ListenerRunner(SyncResult result) {
        this.result = result;
    }

    @Override
    public void run() {
        // Runs on whichever thread the executor uses; this adds no thread switch of its own.
        result.notifyCompleted();
    }
}
