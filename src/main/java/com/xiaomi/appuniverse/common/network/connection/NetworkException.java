/*
 * A checked exception that carries a numeric error code with its message, read back through
 * getErrorCode.
 */
package com.xiaomi.appuniverse.common.network.connection;

public class NetworkException extends Exception {
    private int mErrorCode;

    public NetworkException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
