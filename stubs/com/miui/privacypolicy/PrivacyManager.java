// Stand-in for the privacy policy SDK (com.miui.privacypolicy): reports a user's agreement to, or revocation of,
// a privacy policy to the vendor's privacy server. That server can't be reached from here, so nothing is reported
// and each call answers RESULT_NOT_REPORTED.
package com.miui.privacypolicy;

import android.content.Context;

public class PrivacyManager {
    public static final int RESULT_NOT_REPORTED = -1;

    public static int privacyAgree(Context context, String policyName, String idContent) {
        return RESULT_NOT_REPORTED;
    }

    public static int privacyRevoke(Context context, String policyName, String idContent) {
        return RESULT_NOT_REPORTED;
    }
}
