/*
 * Runs a QueueTask at most once: it resolves the task on the calling thread, then hands the result
 * to a ListenerRunner on the given executor and drops the task. Any later call to run throws
 * IllegalStateException.
 */
package app.reflect;

import java.util.concurrent.Executor;

public class ExecutorTask implements Runnable {

    private final Executor executor;
    private QueueTask task;
    private boolean ran = false;


    public ExecutorTask(QueueTask task, Executor executor) {
        this.task = task;
        this.executor = executor;
    }

    @Override
    public void run() {
        if (!this.ran) {
            SyncResult result = task.resolve();
            // The flag is set only after resolve returns, so if resolve throws, a later run tries
            // again.
            this.ran = true;
            executor.execute(new ListenerRunner(result));
            // Releases the task once its result has been handed off.
            task = null;
        } else {
            throw new IllegalStateException(StringDecoder.decodeString("",
                    (char) (StringKey.key() ^ 0xaa99556b),
                    (char) (StringSalt.salt() ^ 0x9804044f),
                    (char) (StringSalt.salt() ^ 0x980404cd)));
        }
    }

    public boolean hasRun() {
        return ran;
    }
}
