package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * Authenticated key exchange: command APDUs (hex) to run against the Seos applet, in order.
 */
public class AkeCommand extends SetupCommand {

    /**
     * The order is the order they run in. The list is held as given, not copied, and stays null
     * until set.
     */
    private List<String> commands;
    private boolean keepSession;

    public AkeCommand() {
        // The type is fixed here, so an AKE command can't be tagged otherwise.
        super(SetupCommandType.AKE);
    }

    public List<String> getCommands() {
        return commands;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    /**
     * Whether the reader session stays open for the next command.
     */
    public boolean isKeepSession() {
        return keepSession;
    }

    public void setKeepSession(boolean keepSession) {
        this.keepSession = keepSession;
    }
}
