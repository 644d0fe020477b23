/*
 * Keeps the signed-in account's user id and service token as WebView cookies on a fixed set of
 * domains plus any extra domains added at run time. One lazily created instance registers a
 * LoginManager listener, so each login or logout calls initCookies, which writes both cookies or
 * blanks them. All cookie writes go through setCookie, which covers every preset and attached
 * domain.
 */
package com.xiaomi.appuniverse.common.webview;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.xmsf.account.LoginManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WebCookieHelper {
    private final static String TAG = "CookieHelper";
    private static final Set<String> PERSET_DOMAINS = CollectionUtils.newHashSet(
            "mi.com", "xiaomi.com", "xiaomi.net", "miui.com");
    /**
     * Static, so extra domains persist for the process; each added domain gets both cookies on
     * every later write.
     */
    private static final Set<String> mAttachedDomains = new HashSet<String>();
    private static volatile WebCookieHelper sHelper;
    private String mCUserId;
    private String mServiceToken;

    private LoginManager.AccountListener mAccountListner =
            new LoginManager.AccountListener() {
                @Override
                public void onLogin(String passportName, String cUserId, String serviceToken) {
                    initCookies();
                }

                @Override
                public void onLogout() {
                    initCookies();
                }
            };

    /**
     * Registering here means every login or logout event refreshes the cookies.
     */
    private WebCookieHelper() {
        LoginManager.getManager().addLoginListener(mAccountListner);
    }

    /**
     * Double-checked locking; the volatile field lets threads see a fully built instance without
     * taking the lock.
     */
    public static WebCookieHelper getInstance() {
        if (sHelper == null) {
            synchronized (WebCookieHelper.class) {
                if (sHelper == null) {
                    sHelper = new WebCookieHelper();
                }
            }
        }
        return sHelper;
    }

    private void setCookie(String key, String value) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager == null) {
            return;
        }
        cookieManager.setAcceptCookie(true);
        List<String> allDomains = new ArrayList<String>(PERSET_DOMAINS);
        allDomains.addAll(mAttachedDomains);
        for (String domain : allDomains) {
            // A null value is written as an empty value, which is how logout blanks a cookie; e.g.
            // key "k" on mi.com gives "k=; Domain=.mi.com; Path=/".
            String cookieStr = key + "=" + (value == null ? "" : value)
                    + "; Domain=." + domain + "; Path=/";
            cookieManager.setCookie(domain, cookieStr);
            Log.v(TAG, "set Cookie: %s : %s", domain, key);
        }
    }

    /**
     * Adds an extra cookie domain and sets the login cookies again on all domains.
     */
    public void addCookieForBackupDomain(String host, String domain) {
        if (!isPresetHost(host)) {
            return;
        }

        // A repeated domain triggers no rewrite; a new one receives the cached values, empty if
        // none are cached yet.
        if (!mAttachedDomains.contains(domain)) {
            mAttachedDomains.add(domain);
            setCookie(WebConstants.CUSER_ID, mCUserId);
            setCookie(WebConstants.SERVICE_TOKEN, mServiceToken);
        }
    }

    private static boolean isPresetHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        // Matching ignores case and needs a dot boundary: "M.mi.com" matches mi.com, "notmi.com"
        // does not.
        String lowerHost = host.toLowerCase(Locale.ROOT);
        for (String preset : PERSET_DOMAINS) {
            if (lowerHost.equals(preset) || lowerHost.endsWith("." + preset)) {
                return true;
            }
        }
        return false;
    }

    public void initCookies() {
        // Logged out: clear the cache and blank both cookies on all domains.
        if (!LoginManager.getManager().isUserLogin()) {
            mCUserId = null;
            mServiceToken = null;
            setCookie(WebConstants.CUSER_ID, null);
            setCookie(WebConstants.SERVICE_TOKEN, null);
            return;
        }

        String newCUserId = LoginManager.getManager().getCUserId();
        String newServiceToken = LoginManager.getManager().getServiceToken();
        // Both values unchanged means the cookies already match, so the writes are skipped.
        if (TextUtils.equals(mCUserId, newCUserId)
                && TextUtils.equals(mServiceToken, newServiceToken)) {
            return;
        }

        mCUserId = newCUserId;
        mServiceToken = newServiceToken;
        setCookie(WebConstants.CUSER_ID, mCUserId);
        setCookie(WebConstants.SERVICE_TOKEN, mServiceToken);
    }
}
