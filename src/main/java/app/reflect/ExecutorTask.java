package app.reflect;

import java.util.concurrent.Executor;

public class ExecutorTask implements Runnable {

    private final Executor executor;
    private QueueTask controller;
    private boolean scheduled = false;


    public ExecutorTask(QueueTask controller, Executor executor) {
        this.controller = controller;
        this.executor = executor;
    }

    @Override
    public void run() {
        if (!this.scheduled) {
            SyncResult entry = controller.resolve();
            this.scheduled = true;
            executor.execute(new ListenerRunner(entry));
            controller = null;
        } else {
            throw new IllegalStateException(StringDecoder.decodeString("",
                    (char) (StringKey.key() ^ 0xaa99556b),
                    (char) (StringSalt.salt() ^ 0x9804044f),
                    (char) (StringSalt.salt() ^ 0x980404cd)));
        }
    }

    public boolean isScheduled() {
        return scheduled;
    }
}
