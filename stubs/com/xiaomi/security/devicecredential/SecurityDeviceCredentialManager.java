// Stand-in for the device credential service (com.xiaomi.security.devicecredential): a hardware-backed device id
// and signing key. This device has no such credential, so it says it is not supported and every use fails.
package com.xiaomi.security.devicecredential;

public class SecurityDeviceCredentialManager {

    public static boolean isThisDeviceSupported() {
        return false;
    }

    public static String getSecurityDeviceId() {
        throw new UnsupportedOperationException("no device credential on this device");
    }

    public static byte[] sign(int keyType, byte[] data, boolean reloadIfNecessary) {
        throw new UnsupportedOperationException("no device credential on this device");
    }
}
