package app.reflect;

/**
 * The outcome of an attempt to run a {@link QueueTask}.
 */
public final class TaskOutcome {

    /** The attempt did not run the task. */
    public static final Result NOT_RUN = new Result(false, null);

    private TaskOutcome() {
    }

    /**
     * ran is true with a null result when the task ran but gives nothing to tell.
     */
    public static final class Result {
        public final boolean ran;
        public final SyncResult result;

        public Result(boolean ran, SyncResult result) {
            this.ran = ran;
            this.result = result;
        }
    }
}
