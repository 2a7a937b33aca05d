package app.reflect;

/**
 * Delivers the result of a task on the executor it is handed to.
 */
public class ListenerRunner implements Runnable {

    private final SyncResult entry;

    public ListenerRunner(SyncResult entry) {
        this.entry = entry;
    }

    @Override
    public void run() {
        entry.notifyCompleted();
    }
}
