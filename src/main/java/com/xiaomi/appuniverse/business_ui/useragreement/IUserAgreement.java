/*
 * Contract for checking whether the user agreement is accepted, launching the screen that asks for
 * it, and recording acceptance.
 */
package com.xiaomi.appuniverse.business_ui.useragreement;

import android.content.Context;
import android.content.Intent;

public interface IUserAgreement {
    boolean isUserAgreementAgree();

    void launchUserAgreement(Context context, Intent targetIntent, int requestCode, boolean clearTask);

    void notifyUserAgree();
}
