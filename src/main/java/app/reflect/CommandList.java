package app.reflect;

import com.assaabloy.seos.access.apdu.ApduCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * An offline script from the server: the APDUs to run, in order, on the Seos applet.
 */
public class CommandList {

    private final List<ApduCommand> commands;

    public CommandList(List<ApduCommand> commands) {
        // The list is copied, so later changes to the caller's list leave the script and its order
        // unchanged.
        this.commands = new ArrayList<>(commands);
    }

    public List<ApduCommand> getCommands() {
        return commands;
    }
}
