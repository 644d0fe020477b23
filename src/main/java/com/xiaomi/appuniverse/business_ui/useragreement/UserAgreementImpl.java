/*
 * Keeps acceptance in the preference flag user_agreement_remind_again, which counts as true until
 * notifyUserAgree clears it, while XSpace always counts as accepted. launchUserAgreement starts
 * UserAgreementActivity in a new task, with the target intent and tag extras that
 * BaseUserAgreementActivity reads back.
 */
package com.xiaomi.appuniverse.business_ui.useragreement;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.ui.UserAgreementActivity;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;

public class UserAgreementImpl implements IUserAgreement {
    @Override
    public boolean isUserAgreementAgree() {
        if (MarketUtils.isXSpace()) {
            return true;
        }
        // A missing key defaults to true, so a fresh install counts as not accepted.
        return !PrefUtils.getBoolean("user_agreement_remind_again", true);
    }

    @Override
    public void launchUserAgreement(Context context, Intent targetIntent, int requestCode, boolean clearTask) {
        Intent intent = new Intent(context, UserAgreementActivity.class);
        // The request code travels only as the service extra; startActivity returns no result to
        // the caller.
        intent.putExtra("service", requestCode);
        intent.putExtra("targetIntent", targetIntent);
        intent.putExtra("marketTag", MarketApp.RANDOM_SINGLE_UUID);
        // With clearTask, the task being started into is cleared first, leaving the agreement
        // screen as its root.
        intent.addFlags(clearTask ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void notifyUserAgree() {
        PrefUtils.setBoolean("user_agreement_remind_again", false);
    }
}
