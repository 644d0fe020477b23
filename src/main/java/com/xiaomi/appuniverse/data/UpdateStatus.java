/*
 * Integer codes for an app's update check result, from CAN_UPDATE at 0 to LOCAL_APP_FAILED at 5.
 */
package com.xiaomi.appuniverse.data;

public class UpdateStatus {
    public static final int CAN_UPDATE = 0;
    public static final int FAILED = 4;
    public static final int LOCAL_APP_FAILED = 5;
    public static final int NO_NETWORK = 3;
    public static final int NO_UPDATE = 1;
    public static final int NO_WIFI = 2;
}
