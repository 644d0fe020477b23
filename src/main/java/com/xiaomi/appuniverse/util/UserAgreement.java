/*
 * Controls whether the app may use the network, based on whether the user has accepted the
 * agreement through the IUserAgreement implementation or the app is in basic mode. Work that needs
 * consent can be run at once or held in a list of one-shot listeners. notifyUserAgree fires and
 * clears those listeners. notifyUserRefuse fires them but keeps them registered. Also builds the
 * agreement and privacy page addresses from the current language and country.
 */
package com.xiaomi.appuniverse.util;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.business_ui.useragreement.IUserAgreement;
import com.xiaomi.appuniverse.business_ui.useragreement.UserAgreementImpl;
import com.xiaomi.appuniverse.data.LanguageManager;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserAgreement {

    public static final int SERVICE_NORMAL = 0;
    public static final int SERVICE_DESKTOP_RECOMMEND = 1;
    public static final int SERVICE_DOWNLOAD_APP = 2;
    public static final String URL_ACCOUNT_USER_AGREEMENT = "https://static.account.vendor.example/html/agreement/user/%1s_%2s.html";
    public static final String URL_ACCOUNT_PRIVACY_POLICY_CN = "https://privacy.vendor.example/account/%1s_%2s/";
    public static final String URL_MIUI_USER_AGREEMENT = "http://www.os-vendor.example/res/doc/eula.html?lang=%1s";
    public static final String URL_PRIVACY_POLICY = "https://privacy.vendor.example/all/%1s_%2s";
    public static final String URL_PRIVACY_POLICY_CN = "https://privacy.vendor.example/app-store/%1s_%2s/";
    public static final String URL_PRIVACY_POLICY_SHARE_CN = "https://privacy.vendor.example/appstore-share/%1s_%2s/";

    /**
     * The appId in this query is the literal text APP_ID; getPrivacySummaryUrl returns the
     * constant as is.
     */
    public static final String URL_PRIVACY_SUMMARY =
            "https://app.market.vendor.example/hd/apm-h5-cdn/cdn-privacy-summary-universal.html?packageName=com.xiaomi.appuniverse&appId=APP_ID";

    public static final String KEY_NEED_USER_AGREEMENT = "user_agreement_remind_again";
    public static final String URL_AGREEMENT_BASIC_MODE = "mimarket://agreement/basicmode";

    public static final String POLICY_NAME = "xiaomi-market";
    public static interface OnUserAgreeListener {
        public void onUserAgree();
        public void onUserRefuse();
    }

    /**
     * A copy-on-write list, so listeners can be added while another thread iterates it during a
     * notify.
     */
    private static CopyOnWriteArrayList<OnUserAgreeListener> sDisposableUserAgreeListeners = CollectionUtils
            .newCopyOnWriteArrayList();

    private static IUserAgreement sImpl;

    static {
        sImpl = new UserAgreementImpl();
    }

    public static void addDisposableUserAgreeListener(OnUserAgreeListener listener) {
        sDisposableUserAgreeListeners.add(listener);
    }

    /**
     * Basic mode allows network access even before the agreement is accepted.
     */
    public static boolean allowConnectNetwork() {
        return sImpl.isUserAgreementAgree() || MarketApp.inBasicMode;
    }

    public static String getPrivacyShareUrl() {
        // Each "%1s" and "%2s" takes a string with a minimum width of 1, so "en" and "US" are
        // substituted as they are.
        return String.format(URL_PRIVACY_POLICY_SHARE_CN, Locale.getDefault().getLanguage(), Locale.getDefault()
                .getCountry());
    }

    public static String getPrivacySummaryUrl() {
        return URL_PRIVACY_SUMMARY;
    }

    public static String getBasicModeAgreementUrl() {
        return URL_AGREEMENT_BASIC_MODE;
    }

    /**
     * Language and country come from LanguageManager rather than the default Locale: "zh" and "CN"
     * give "zh_CN", and an empty country gives just "zh".
     */
    private static String getLanguageString() {
        LanguageManager manager = LanguageManager.get();
        String lang =  manager.getLanguage();
        String country = manager.getCountry();
        if (!TextUtils.isEmpty(country)) {
            lang = lang + "_" + country;
        }
        return lang;
    }

    public static String getUserAgreementUrl() {
        return String.format(URL_MIUI_USER_AGREEMENT, getLanguageString());
    }

    public static String getPrivacyUrl() {
        return String.format(URL_PRIVACY_POLICY_CN, Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
    }

    public static String getAccountAgreementUrl() {
        return String.format(URL_ACCOUNT_USER_AGREEMENT, Locale.getDefault().getLanguage(), Locale.getDefault()
                .getCountry());
    }

    public static String getAccountPrivacyUrl() {
        return String.format(URL_ACCOUNT_PRIVACY_POLICY_CN, Locale.getDefault().getLanguage(), Locale.getDefault()
                .getCountry());
    }

    public static void launchUserAgreementActivity(Context context, int requestCode) {
        launchUserAgreementActivity(context, null, requestCode, false);
    }

    /**
     * Updates the implementation first, then calls each listener and clears them all, so a
     * listener runs at most once per registration.
     */
    public static void notifyUserAgree() {
        sImpl.notifyUserAgree();
        for (OnUserAgreeListener listener : sDisposableUserAgreeListeners) {
            listener.onUserAgree();
        }
        sDisposableUserAgreeListeners.clear();
    }

    /**
     * Listeners are not cleared here, so a later notifyUserAgree still calls the same listeners'
     * onUserAgree.
     */
    public static void notifyUserRefuse() {
        for (OnUserAgreeListener listener : sDisposableUserAgreeListeners) {
            listener.onUserRefuse();
        }
    }

    /**
     * Runs at once when network access is allowed; otherwise the runnable waits for the next
     * notifyUserAgree, and a refusal does nothing with it.
     */
    public static void runWithUserAgreement(final Runnable runnable) {
        if (allowConnectNetwork()) {
            runnable.run();
        } else {
            addDisposableUserAgreeListener(new OnUserAgreeListener() {

                @Override
                public void onUserRefuse() {
                }

                @Override
                public void onUserAgree() {
                    runnable.run();
                }
            });
        }
    }

    public static void launchUserAgreementActivity(Context context, Intent intent,
                                                   int requestCode, boolean needUserAgreement) {
        sImpl.launchUserAgreement(context, intent, requestCode, needUserAgreement);
    }
}
