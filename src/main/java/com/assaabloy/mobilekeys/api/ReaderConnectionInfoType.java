package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * Information about a reader connection, told by the status word that the secure element answered with.
 */
public enum ReaderConnectionInfoType {
    INFO_NO_INFO,
    INFO_APPLICATION_NOT_FOUND,
    INFO_WRONG_LENGTH,
    INFO_TRANSACTION_FAILED;

    /**
     * Only three status words have their own type. Any other, including null, maps to
     * INFO_TRANSACTION_FAILED.
     */
    public static ReaderConnectionInfoType fromStatusWord(StatusWord statusWord) {
        if (StatusWord.NO_ERROR.equals(statusWord)) {
            return INFO_NO_INFO;
        } else if (StatusWord.FILE_NOT_FOUND.equals(statusWord)) {
            return INFO_APPLICATION_NOT_FOUND;
        } else if (StatusWord.WRONG_LENGTH.equals(statusWord)) {
            return INFO_WRONG_LENGTH;
        }
        return INFO_TRANSACTION_FAILED;
    }
}
