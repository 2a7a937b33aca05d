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

    public static ReaderConnectionInfoType fromStatusWord(StatusWord statusWord) {
        switch (statusWord) {
            case NO_ERROR:
                return INFO_NO_INFO;
            case FILE_NOT_FOUND:
                return INFO_APPLICATION_NOT_FOUND;
            case WRONG_LENGTH:
                return INFO_WRONG_LENGTH;
            default:
                return INFO_TRANSACTION_FAILED;
        }
    }
}
