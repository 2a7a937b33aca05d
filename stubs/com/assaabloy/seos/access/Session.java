// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;

/** An authenticated session with the Seos applet. */
public interface Session {
    <T> CommandResult<T> execute(Command<T> command);

    void reSelect(SessionParameters parameters) throws SessionException;

    SelectionResult selectionResult();

    void close();

    boolean isOpen();
}
