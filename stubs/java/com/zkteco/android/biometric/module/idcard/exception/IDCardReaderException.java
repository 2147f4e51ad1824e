/* Stand-in for the ZKTeco SDK (not served): a reader failure with the module's status or -1. */
package com.zkteco.android.biometric.module.idcard.exception;

public class IDCardReaderException extends Exception {
    private final int errorCode;

    public IDCardReaderException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
