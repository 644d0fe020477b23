/*
 * Integer retry type codes; RetryService retries higher codes first, so ESCAPE (5) leads and NONE
 * (-1) comes last.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.retry;

public class RetryType {
    public static final int RETRY_TYPE_API = 1;
    public static final int RETRY_TYPE_BREAKPOINT = 3;
    public static final int RETRY_TYPE_ESCAPE = 5;
    public static final int RETRY_TYPE_IMMEDIATELY = 4;
    public static final int RETRY_TYPE_NONE = -1;
    public static final int RETRY_TYPE_RECOVEREABLE = 2;
}
