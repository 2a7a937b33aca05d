package app.reflect;

import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.util.SeosException;

/**
 * Fails a secure element command whose result is not a success.
 */
public final class CommandResultChecker {

    private CommandResultChecker() {
    }

    /**
     * Returns normally only on success. Otherwise the message is the given text, a space, then the
     * result's status.
     */
    public static void checkSuccess(CommandResult<?> result, String message) {
        if (!result.isSuccess()) {
            throw new SeosException(message + " " + result.status());
        }
    }
}
