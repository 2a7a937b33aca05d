package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * Asks the client to wait and then acknowledge, to get the next command.
 */
public class PollForMoreData extends SetupCommand {

    /**
     * This is the wait before the next acknowledgement, in milliseconds. It stays 0 until set.
     */
    private long pollIntervalMillis;

    public PollForMoreData() {
        super(SetupCommandType.POLL);
    }

    public long getPollIntervalMillis() {
        return pollIntervalMillis;
    }

    public void setPollIntervalMillis(long pollIntervalMillis) {
        this.pollIntervalMillis = pollIntervalMillis;
    }
}
