// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.StatusWord;

/** The outcome of a command: the status word and, on success, the response read as a value (or none). */
public class CommandResult<T> {
    private final StatusWord status;
    private final T responseData;

    public CommandResult(StatusWord status, T responseData) {
        this.status = status;
        this.responseData = responseData;
    }

    public boolean isSuccess() {
        return StatusWord.NO_ERROR.equals(status);
    }

    public StatusWord status() {
        return status;
    }

    public boolean hasResponseData() {
        return responseData != null;
    }

    public T responseData() {
        return responseData;
    }
}
