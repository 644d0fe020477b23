/*
 * A Connection whose only change is turning on the salt-signature flag.
 */
package com.xiaomi.appuniverse.common.network.connection;

public class ConnectionSaltSignature extends Connection {
    ConnectionSaltSignature(String url) {
        super(url);
        this.needSaltSignature = true;
    }
}
