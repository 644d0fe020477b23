/*
 * Integer codes for an install grant result: negative values report a failed check, zero to three
 * are outcomes, and isGrantPermission treats only the client-id and always outcomes as granting.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model;

public final class GrantCode {
    public static final int GRANT_TIMESTAMP_EXPIRED = -1;
    public static final int GRANT_INVALID_SIGNATURE = -2;
    public static final int GRANT_INVALID_PARAMETER = -3;
    public static final int GRANT_ACCESS_NOT_ALLOWED = -4;
    public static final int GRANT_NO_PERMISSION = -5;

    public static final int GRANT_IGNORE = 0;
    public static final int GRANT_FORBIDDEN = 1;
    public static final int GRANT_APPCLIENTID = 2;
    public static final int GRANT_ALWAYS = 3;

    public static boolean isGrantPermission(int code) {
        return code == GRANT_APPCLIENTID || code == GRANT_ALWAYS;
    }
}
