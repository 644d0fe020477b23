/*
 * Checked exception that carries a Connection.NetworkError with its message; Connection.request
 * catches it and returns mError as the result.
 */
package com.xiaomi.appuniverse.common.network.connection;

public class ConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    protected Connection.NetworkError mError;

    public ConnectionException(Connection.NetworkError error) {
        this(error, "");
    }

    public ConnectionException(Connection.NetworkError error, String msg) {
        super(msg);
        mError = error;
    }
}
