/*
 * Tracks the sign-in state of the device's system account (type "com.xiaomi") through one
 * process-wide singleton, which caches the user id, the encrypted user id, the extended auth
 * token, and that token's split service token and security value. Token requests go to
 * AccountManager. Their results arrive in mGetAuthTokenCallback, which either fills the session
 * fields and calls the pending LoginCallbacks and live AccountListeners, or fails the pending
 * callbacks with an ERROR_LOGIN code; either way the pending set is cleared. A broadcast receiver
 * watches account changes, clears the account cache, and then re-fetches the token or logs out.
 * The PREF_IS_PERMIT_LOGIN_STATE preference gates login attempts: the login dialog and
 * loginWithWeakCallback set it to true, and the logout dialog sets it to false.
 */
package com.xiaomi.xmsf.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Trace;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.search.AiConfigInfo;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AccountLogoutMsg;
import com.xiaomi.appuniverse.ui.SearchActivityPhone;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.Algorithms;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UserAgreement;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import miuix.appcompat.app.AlertDialog;

public class LoginManager {
    private static final String TAG = "LoginManager";

    /**
     * Declared but not read anywhere in this class.
     */
    private static final String PREF_KEY_LAST_USER_ID_DIGEST = "last_user_id_digest";
    /**
     * When this preference is unset, useSystemAccountLogin treats it as true. Writing false here
     * makes hasLogin return STATUS_MARKET_LOGOUT and makes login a no-op.
     */
    public static final String PREF_IS_PERMIT_LOGIN_STATE = "key_is_permit_login_state";

    /**
     * Reason codes passed to LoginCallback.onLoginFailed. NETWORK comes from an IOException,
     * SERVER from an AuthenticatorException in the token callback, USER_CANCELED from a cancelled
     * future, NO_ACCOUNT and MARKET_REFUSE only from getAccountInfo, and CANCEL only from the
     * login dialog's cancel paths.
     */
    public static final int ERROR_LOGIN_COMMON = 0;
    public static final int ERROR_LOGIN_USER_CANCELED = 1;
    public static final int ERROR_LOGIN_NO_ACCOUNT = 2;
    public static final int ERROR_LOGIN_NETWORK = 3;
    public static final int ERROR_LOGIN_SERVER = 4;
    public static final int ERROR_LOGIN_UNACTIVE = 5;
    public static final int ERROR_LOGIN_MARKET_REFUSE = 6; // not use system account login
    public static final int ERROR_LOGIN_CANCEL = 7;

    /**
     * States returned by hasLogin. MARKET_LOGOUT wins over all the others whenever the permit
     * preference is false.
     */
    public static final int STATUS_SYSTEM_LOGIN = 1;
    public static final int STATUS_SYSTEM_LOGOUT = 2; // means logout
    public static final int STATUS_SYSTEM_UNACTIVE = 3;
    public static final int STATUS_SYSTEM_NO_ACCOUNT = 4;
    public static final int STATUS_MARKET_LOGOUT = 5; // not use system account login

    /**
     * Plain holder filled by getMiAccountInfo from the first account's user data. userId is the
     * account name, and toString leaves it out.
     */
    public static class AccountInfo {
        public String name, nickName, gender, region, avatarUrl, avatarFileName, userId;

        @Override
        public String toString() {
            return "AccountInfo{" +
                    "name='" + name + '\'' +
                    ", nickName='" + nickName + '\'' +
                    ", gender='" + gender + '\'' +
                    ", region='" + region + '\'' +
                    ", avatarUrl='" + avatarUrl + '\'' +
                    ", avatarFileName='" + avatarFileName + '\'' +
                    '}';
        }
    }

    /**
     * Pending callbacks are held in loginCallbackList and cleared after the next success or
     * failure, so one registration is called at most once.
     */
    public interface LoginCallback {
        void onLoginFailed(int code);

        void onLoginSucceed(String userId, String serviceToken, String security);
    }

    /**
     * Long-lived listeners, held through weak references and notified on every login and logout
     * until they are removed or collected.
     */
    public interface AccountListener {
        void onLogin(String userId, String serviceToken, String security);

        void onLogout();
    }

    public interface LogoutCallback {
        void onLogout();
    }

    /**
     * Queued by showCredentialsDialog and drained when confirmCredentials finishes with a true
     * result or is cancelled.
     */
    public interface AccountAuthCallback {

        void authSuccess();

        void authCancel(Exception e);
    }

    /**
     * Created eagerly when the class loads, so AppGlobals.getContext() must already return a
     * usable context at that moment.
     */
    private static LoginManager sLoginManager = new LoginManager();

    private Context mContext;

    /**
     * Serves both as the "first account fetch finished" flag and as the monitor that getUserIdSync
     * waits on.
     */
    private AtomicBoolean mIsAccountInited = new AtomicBoolean();

    private AccountManager mAccountManager;

    /**
     * The full extended token as returned by AccountManager. invalidateAuthToken passes this exact
     * string back.
     */
    private String mAuthToken;
    /**
     * Filled from the account's "encrypted_user_id" user data.
     */
    private String mCUserId;
    /**
     * Filled from the KEY_ACCOUNT_NAME of the token result, not from any user data field.
     */
    private String mUserId;
    private String mServiceToken;
    private String mSecurity;
    /**
     * Copy-on-write, so notifying listeners while another thread adds or removes one does not
     * throw ConcurrentModificationException.
     */
    private Set<WeakReference<AccountListener>> mAccountListeners;
    private LogoutCallback mLogoutCallback;

    /**
     * Static cache of account arrays keyed by account type. It is only invalidated when the
     * receiver sees a change to a "com.xiaomi" account, and that call clears every type at once.
     */
    private final static ConcurrentHashMap<String, Account[]> sAccountCaches = new ConcurrentHashMap<>();

    /**
     * Pending one-shot login callbacks. Because this is a set, registering the same instance twice
     * keeps only one entry.
     */
    private Set<LoginCallback> loginCallbackList;
    private List<AccountAuthCallback> accountAuthCallbackList;


    private LoginManager() {
        mContext = AppGlobals.getContext();
        mAccountManager = AccountManager.get(mContext);
        mAccountListeners = new CopyOnWriteArraySet<>();
        loginCallbackList = new CopyOnWriteArraySet<>();
        accountAuthCallbackList = new LinkedList<>();
    }

    public static LoginManager getManager() {
        return sLoginManager;
    }

    /**
     * Handles every token fetch, whether from login, getAccountInfo or the account-change
     * receiver. It locks the singleton so its reads and the synchronized success and failure
     * handlers never interleave with getAccountInfo.
     */
    private AccountManagerCallback<Bundle> mGetAuthTokenCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            synchronized (LoginManager.getManager()) {
                if (future.isDone()) {
                    String token;
                    String accountName;
                    String encryptUserId;
                    try {
                        Account[] accounts = getAccounts();
                        // With no cached account, or a null first entry, it returns without
                        // calling any handler, so the pending LoginCallbacks stay registered.
                        if (accounts.length <= 0) {
                            return;
                        }
                        if (accounts[0] == null) {
                            return;
                        }

                        // getResult rethrows the fetch's failure here, so each exception type
                        // below maps to its own reason code.
                        token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                        accountName = future.getResult().getString(AccountManager.KEY_ACCOUNT_NAME);
                        // The encrypted id is read from the first cached account, which is not
                        // necessarily the account named in the result.
                        encryptUserId = mAccountManager.getUserData(accounts[0], "encrypted_user_id");
                    } catch (OperationCanceledException e) {
                        onAccountLoginFailed(ERROR_LOGIN_USER_CANCELED);
                        Log.e(TAG, e.getMessage(), e);
                        return;
                    } catch (AuthenticatorException e) {
                        onAccountLoginFailed(ERROR_LOGIN_SERVER);
                        Log.e(TAG, e.getMessage(), e);
                        return;
                    } catch (SecurityException e) {
                        onAccountLoginFailed(ERROR_LOGIN_COMMON);
                        Log.e(TAG, e.getMessage(), e);
                        return;
                    } catch (IOException e) {
                        onAccountLoginFailed(ERROR_LOGIN_NETWORK);
                        Log.e(TAG, e.getMessage(), e);
                        return;
                    }

                    if (!TextUtils.isEmpty(token)) {
                        // ExtendedAuthToken.parse splits the stored token into the service token
                        // and the security value that callers receive. The whole unparsed string
                        // is kept as mAuthToken.
                        ExtendedAuthToken authToken = ExtendedAuthToken.parse(token); // parse token
                        // The argument order maps accountName to the uid parameter and
                        // encryptUserId to cuserId.
                        onAccountLoginSucceed(token, accountName, encryptUserId, authToken.authToken, authToken.security);
                        return;
                    }

                    // Reached when the token is null or empty, which is reported as a generic
                    // failure.
                    onAccountLoginFailed(ERROR_LOGIN_COMMON);
                }
            }
        }
    };
    /**
     * Runs after addAccount when no account existed. On success it only re-checks the accounts: if
     * one now exists, no callback is called here and the pending LoginCallbacks wait for a later
     * token fetch.
     */
    private AccountManagerCallback<Bundle> mAddAccountCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            if (future.isDone()) {
                try {
                    future.getResult();
                } catch (OperationCanceledException e) {
                    onAccountLoginFailed(ERROR_LOGIN_USER_CANCELED);
                    Log.e(TAG, e.getMessage(), e);
                    return;
                } catch (IOException e) {
                    onAccountLoginFailed(ERROR_LOGIN_NETWORK);
                    Log.e(TAG, e.getMessage(), e);
                    return;
                } catch (AuthenticatorException e) {
                    // An AuthenticatorException is only logged. Control falls through to the
                    // account check below, so the outcome depends on whether an account exists.
                    Log.e(TAG, e.getMessage(), e);
                }
                // Still no "com.xiaomi" account: an unactivated account means UNACTIVE, and
                // anything else is a generic failure. The cache consulted here is the one the
                // receiver clears on account changes.
                if (getAccounts().length == 0) {
                    if (getAccountsByType("com.xiaomi.unactivated").length != 0) {
                        onAccountLoginFailed(ERROR_LOGIN_UNACTIVE);
                        return;
                    }
                    onAccountLoginFailed(ERROR_LOGIN_COMMON);
                    return;
                }
            }
        }
    };

    /**
     * Registered by initAccountLoginReceiver. It only reacts to changes of accounts with type
     * "com.xiaomi".
     */
    private BroadcastReceiver mAccountChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.equals(intent.getAction(), "android.accounts.LOGIN_ACCOUNTS_POST_CHANGED")) {
                return;
            }

            // The default of -1 matches neither branch below, so such broadcasts only clear the
            // cache.
            final int type = intent.getIntExtra("extra_update_type", -1);
            final Account account = (Account) intent.getParcelableExtra("extra_account");
            if (account == null || !TextUtils.equals(account.type, "com.xiaomi")) {
                return;
            }

            // Cleared before either branch so that getAccounts in the token callback and in
            // hasLogin queries AccountManager again.
            clearAccountsCache();

            // For type 2, while login is permitted, it fetches a token without prompting
            // (notifyAuthFailure is false). If the call itself throws, the session is dropped
            // through onAccountLogout.
            if (type == 2) {

                if (useSystemAccountLogin()) {
                    try {
                        mAccountManager.getAuthToken(account, Constants.DEFAULT_SERVICE_ID, null, false,
                                mGetAuthTokenCallback, null);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception occurs when getAuthToken for account " + account, e);
                        onAccountLogout();
                    }
                }
            } else if (type == 1) {
                onAccountLogout();
            }
        }
    };

    /**
     * Result handler for showCredentialsDialog. A false KEY_BOOLEAN_RESULT, an
     * AuthenticatorException or an IOException calls no callback, so the queued auth callbacks
     * remain in the list.
     */
    private AccountManagerCallback<Bundle> confirmCredentialsCallBack = future -> {
        if (future.isDone()) {
            try {
                Bundle bundle = future.getResult();
                boolean result = bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                if (result) {
                    onAccountAuthSuccess();
                }
            } catch (OperationCanceledException e) {
                onAccountAuthCancel(e);
                e.printStackTrace();
            } catch (AuthenticatorException | IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stores the session, then calls the pending one-shot callbacks before the weak listeners.
     * Clearing the set afterwards is what makes each registration fire once.
     */
    private synchronized void onAccountLoginSucceed(String extendedAuthToken, String uid, String cuserId, String serviceToken, String security) {
        mAuthToken = extendedAuthToken;
        mCUserId = cuserId;
        mUserId = uid;
        mServiceToken = serviceToken;
        mSecurity = security;

        for (LoginCallback callback : loginCallbackList) {
            callback.onLoginSucceed(uid, serviceToken, security);
        }
        loginCallbackList.clear();

        // Listeners whose referents were collected are skipped, but their empty WeakReference
        // entries stay in the set.
        if (mAccountListeners != null && !mAccountListeners.isEmpty()) {
            for (WeakReference<AccountListener> listenerRef : mAccountListeners) {
                AccountListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onLogin(uid, serviceToken, security);
                }
            }
        }

        Log.i(TAG, "account has login");
    }

    /**
     * Leaves the session fields as they are. Every caller that starts a fetch has already nulled
     * them.
     */
    private synchronized void onAccountLoginFailed(int reasonCode) {
        for (LoginCallback callback : loginCallbackList) {
            callback.onLoginFailed(reasonCode);
        }
        loginCallbackList.clear();

        Log.e(TAG, "account login failed: " + reasonCode);
    }

    /**
     * Removes each callback right after calling it, so the list is empty afterwards and a callback
     * never sees two results.
     */
    private synchronized void onAccountAuthSuccess() {
        Iterator<AccountAuthCallback> iterator = accountAuthCallbackList.iterator();
        while (iterator.hasNext()) {
            AccountAuthCallback callback = iterator.next();
            callback.authSuccess();
            iterator.remove();
        }

    }

    private synchronized void onAccountAuthCancel(Exception e) {
        Iterator<AccountAuthCallback> iterator = accountAuthCallbackList.iterator();
        while (iterator.hasNext()) {
            AccountAuthCallback callback = iterator.next();
            callback.authCancel(e);
            iterator.remove();
        }
    }

    /**
     * Not synchronized, unlike the login handlers. It runs from the receiver, from the receiver's
     * error path and from the logout dialog. mLogoutCallback is one-shot and is nulled after use.
     */
    private void onAccountLogout() {
        mAuthToken = null;
        mCUserId = null;
        mUserId = null;
        mServiceToken = null;
        mSecurity = null;

        if (mLogoutCallback != null) {
            mLogoutCallback.onLogout();
            mLogoutCallback = null;
        }

        if (mAccountListeners != null && !mAccountListeners.isEmpty()) {
            for (WeakReference<AccountListener> listenerRef : mAccountListeners) {
                AccountListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onLogout();
                }
            }
        }
        Log.i(TAG, "account has logout");
        // Also posts AccountLogoutMsg(true) on the event bus for code that does not register as an
        // AccountListener.
        EventBusWrapper.post(new AccountLogoutMsg(true));
    }

    /**
     * Wraps the AccountManager callbacks used by login. If the result bundle carries KEY_INTENT
     * and the activity is still alive, it starts that intent and does not run the base callback. A
     * null activity, as passed by invalidAuthTokenAndReacquire, always falls through to the base.
     */
    private static class AccountManagerCallbackWrapper implements AccountManagerCallback<Bundle> {

        private final WeakReference<Activity> mActivityWeakReference;
        private final AccountManagerCallback<Bundle> mBase;

        public AccountManagerCallbackWrapper(Activity activity, AccountManagerCallback<Bundle> base) {
            mActivityWeakReference = new WeakReference<>(activity);
            mBase = base;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                if (future.isDone()) {
                    Bundle result = future.getResult();
                    Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                    Activity activity = mActivityWeakReference.get();
                    if (intent != null && activity != null) {
                        activity.startActivity(intent);
                        return;
                    }
                }
            } catch (Exception e) {
                /* do nothing */
            }

            mBase.run(future);
        }
    }

    /**
     * Holds the caller's callback weakly, so a pending login does not keep an Activity alive. The
     * first delivered result nulls the reference, which turns later results into no-ops. Because
     * loginCallbackList stores the wrapper, passing the original callback to removeLoginCallback
     * does not remove it.
     */
    private static class WeakLoginCallback implements LoginCallback {

        private WeakReference<LoginCallback> mWrapped;

        public WeakLoginCallback(LoginCallback base) {
            mWrapped = new WeakReference<>(base);
        }

        @Override
        public void onLoginFailed(int code) {
            LoginCallback base = mWrapped != null ? mWrapped.get() : null;
            if (base != null) {
                base.onLoginFailed(code);
                mWrapped = null;
            }
        }

        @Override
        public void onLoginSucceed(String userId, String authToken, String security) {
            LoginCallback base = mWrapped != null ? mWrapped.get() : null;
            if (base != null) {
                base.onLoginSucceed(userId, authToken, security);
                mWrapped = null;
            }
        }
    }

    /**
     * Same one-shot weak wrapping for credential-confirmation callbacks.
     */
    private static class WeakAccountAuthCallback implements AccountAuthCallback {

        private WeakReference<AccountAuthCallback> mWrapped;

        public WeakAccountAuthCallback(AccountAuthCallback base) {
            mWrapped = new WeakReference<>(base);
        }

        @Override
        public void authSuccess() {
            AccountAuthCallback base = mWrapped != null ? mWrapped.get() : null;
            if (base != null) {
                base.authSuccess();
                mWrapped = null;
            }
        }

        @Override
        public void authCancel(Exception e) {
            AccountAuthCallback base = mWrapped != null ? mWrapped.get() : null;
            if (base != null) {
                base.authCancel(e);
                mWrapped = null;
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because mContext is the application context, not an
     * Activity.
     */
    public void gotoAccountSetting() {
        final Intent intent = new Intent("android.settings.XIAOMI_ACCOUNT_SYNC_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Goes through the shared cache, so the answer can be stale until an account-change broadcast
     * clears it.
     */
    public boolean hasSystemAccount() {
        return getAccountsByType("com.xiaomi").length > 0;
    }

    /**
     * Example: with permission granted, no tokens cached, and only an unactivated account present,
     * the result is STATUS_SYSTEM_UNACTIVE. If a "com.xiaomi" account exists but the tokens are
     * null, the result is STATUS_SYSTEM_LOGOUT.
     */
    public int hasLogin() {
        if (!useSystemAccountLogin()) {
            return STATUS_MARKET_LOGOUT;
        }

        // Requires both the service token and the security value. A fetch in progress has nulled
        // them, so the state reads as logged out until it finishes.
        if (!TextUtils.isEmpty(mServiceToken) && !TextUtils.isEmpty(mSecurity)) {
            return STATUS_SYSTEM_LOGIN;
        } else if (getAccountsByType("com.xiaomi").length == 0) {
            if (getAccountsByType("com.xiaomi.unactivated").length != 0) {
                return STATUS_SYSTEM_UNACTIVE;
            }
            return STATUS_SYSTEM_NO_ACCOUNT;
        }

        return STATUS_SYSTEM_LOGOUT;
    }

    public static void init() {
        sLoginManager.initData();
    }

    public static void initReceiver() {
        sLoginManager.initAccountLoginReceiver();
    }

    /**
     * Registers the receiver, then refreshes the account off the main thread. Both outcomes mark
     * the account as inited, which releases threads blocked in getUserIdSync.
     */
    private void initAccountInfo() {
        initAccountLoginReceiver();

        // always refresh userId on init
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                getAccountInfo(new LoginCallback() {

                    @Override
                    public void onLoginFailed(int code) {
                        notifyAccountInited();
                    }

                    @Override
                    public void onLoginSucceed(String userId, String authToken, String security) {
                        notifyAccountInited();
                    }
                });

            }
        });
    }

    /**
     * Registers the receiver a second time each time it is called.
     */
    private void initAccountLoginReceiver() {
        mContext.registerReceiver(mAccountChangedReceiver, new IntentFilter("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED"));
    }

    /**
     * Delays all account work until UserAgreement.runWithUserAgreement runs the task.
     */
    private void initData() {
        UserAgreement.runWithUserAgreement(new Runnable() {
            @Override
            public void run() {
                initAccountInfo();
            }
        });
    }

    /**
     * Sets the flag inside the same monitor that getUserIdSync waits on, so a waiter cannot check
     * the flag and then miss the notification.
     */
    private void notifyAccountInited() {
        synchronized (mIsAccountInited) {
            mIsAccountInited.set(true);
            mIsAccountInited.notifyAll();
        }
    }

    /**
     * Returns immediately once the account is inited. Otherwise it waits once for up to
     * maxWaitTime ms and returns mUserId either way. Example: with 300, an unfinished fetch makes
     * it return null after about 300 ms. Object.wait treats 0 as no timeout.
     */
    public String getUserIdSync(long maxWaitTime) {
        if (mIsAccountInited.get()) {
            return mUserId;
        }

        synchronized (mIsAccountInited) {
            // The check is repeated under the lock because notifyAccountInited may have run
            // between the first check and acquiring the monitor.
            if (mIsAccountInited.get()) {
                return mUserId;
            }

            try {
                mIsAccountInited.wait(maxWaitTime);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            if (!mIsAccountInited.get()) {
                Log.w(TAG, "getUserId timeout!");
            }
        }

        return mUserId;
    }

    /**
     * True only when login is permitted and both session tokens are present.
     */
    public boolean isUserLogin() {
        return hasLogin() == STATUS_SYSTEM_LOGIN;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserIdMd5() {
        return TextUtils.nonNullString(Coder.encodeMD5(mUserId));
    }

    /**
     * Reads "acc_user_name" from the first cached account. It returns null if there is no account
     * or if any call throws.
     */
    public String getXiaomiAccountName() {
        try {
            Account[] accounts = getAccounts();
            if (accounts != null && accounts.length >= 1) {
                AccountManager accountManager = (AccountManager) mContext.getSystemService(Context.ACCOUNT_SERVICE);
                return accountManager.getUserData(accounts[0], "acc_user_name");
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Every field comes from user data on the first account except userId, which is the account
     * name. It returns null when there is no account or on any exception.
     */
    public AccountInfo getMiAccountInfo() {
        try {
            Account[] accounts = getAccounts();
            if (accounts != null && accounts.length > 0) {
                AccountManager accountManager = (AccountManager) mContext.getSystemService(Context.ACCOUNT_SERVICE);
                AccountInfo accountInfo = new AccountInfo();
                accountInfo.name = accountManager.getUserData(accounts[0], "acc_user_name");
                accountInfo.nickName = accountManager.getUserData(accounts[0], "acc_nick_name");
                accountInfo.gender = accountManager.getUserData(accounts[0], "acc_user_gender");
                accountInfo.region = accountManager.getUserData(accounts[0], "acc_user_region");
                accountInfo.avatarUrl = accountManager.getUserData(accounts[0], "acc_avatar_url");
                accountInfo.avatarFileName = accountManager.getUserData(accounts[0], "acc_avatar_file_name");
                accountInfo.userId = accounts[0].name;
                return accountInfo;
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns "" for a null or empty id, so callers never hash an empty value.
     */
    public String getUserIdMd5Sync(long maxWaitTime) {
        String userId = getUserIdSync(maxWaitTime);
        if (TextUtils.isEmpty(userId)) {
            return "";
        }
        return Coder.encodeMD5(userId);
    }

    public String getCUserId() {
        return mCUserId;
    }

    public String getServiceToken() {
        return mServiceToken;
    }

    public String getSecurity() {
        return mSecurity;
    }

    /**
     * Clears the session, queues the callback, then asks for an account or a token. With no
     * account, it fails as UNACTIVE if an unactivated account exists and otherwise starts
     * addAccount. Passing a null Activity to getAuthToken lets AccountManager return a KEY_INTENT,
     * which the wrapper launches.
     */
    public void login(Activity activity, LoginCallback callback) {
        // While the permit preference is false, it returns without calling the callback, so a
        // caller waiting on it hears nothing.
        if (!useSystemAccountLogin()) {
            Log.w(TAG, "login warning: use_system_account = false");
            return;
        }

        mAuthToken = null;
        mCUserId = null;
        mUserId = null;
        mServiceToken = null;
        mSecurity = null;

        if (callback != null) {
            loginCallbackList.add(callback);
        }

        Account[] accounts = getAccounts();
        if (accounts.length == 0) {
            if (getAccountsByType("com.xiaomi.unactivated").length != 0) {
                onAccountLoginFailed(ERROR_LOGIN_UNACTIVE);
            } else {
                mAccountManager.addAccount("com.xiaomi", Constants.DEFAULT_SERVICE_ID,
                        null, null, null, new AccountManagerCallbackWrapper(activity, mAddAccountCallback), null);
            }
        } else {
            mAccountManager.getAuthToken(accounts[0], Constants.DEFAULT_SERVICE_ID, null, null,
                    new AccountManagerCallbackWrapper(activity, mGetAuthTokenCallback), null);
        }
    }

    public void loginWithWeakCallback(Activity activity, LoginCallback callback) {
        loginWithWeakCallback(activity, true, callback);
    }

    /**
     * Without a dialog, it grants the login permit itself before logging in. With a dialog, the
     * permit is only granted when the user ticks the agreement box and confirms.
     */
    public void loginWithWeakCallback(Activity activity, boolean withDialog, LoginCallback callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (!withDialog) {
            PrefUtils.setBooleanSync(PREF_IS_PERMIT_LOGIN_STATE, true);
            LoginManager.getManager().login(activity, new WeakLoginCallback(callback));
        } else {
            showLoginDialog(activity, new WeakLoginCallback(callback));
        }
    }

    /**
     * Offers the account settings screen, for example after an ERROR_LOGIN_UNACTIVE result.
     */
    public void showActiveDialog(Activity activity, int messageId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(messageId);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginManager.getManager().gotoAccountSetting();
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Queues the callback before starting confirmCredentials, so the result handler finds it when
     * the result arrives.
     */
    public void showCredentialsDialog(Activity activity, Account account, AccountAuthCallback callback) {
        accountAuthCallbackList.add(callback);
        mAccountManager.confirmCredentials(account, null, activity, confirmCredentialsCallBack, null);
    }

    public void showCredentialsDialogWithWeakCallback(Activity activity, Account account, AccountAuthCallback callback) {
        showCredentialsDialog(activity, account, new WeakAccountAuthCallback(callback));
    }

    /**
     * Returns an empty map for any other activity, so the tracking calls below add only their own
     * fields.
     */
    private HashMap<String, Object> getCommonParamsInSearchScene(Activity activity) {
        HashMap<String, Object> commonParams = new HashMap<>();
        if (activity instanceof SearchActivityPhone) {
            boolean islogined = isUserLogin();
            // Reads the login state once and reports the same value as "is_login" and as the input
            // for the AI entry status.
            boolean isHasAigcEntry = AiConfigInfo.INSTANCE.getAigcStatus(islogined);
            String ref = ((SearchActivityPhone) activity).getCurrentFragmentRef();
            commonParams.put("ref", ref);
            commonParams.put("is_login", islogined);
            commonParams.put("aigc_status", isHasAigcEntry);
            Log.i(TAG, "getCommonParamsInSearchScene: ref=" + ref + ", isLogin=" + islogined + ", aigcStatus=" + isHasAigcEntry);
        }
        return commonParams;
    }

    private void trackLoginDialogExpose(Activity activity) {
        if (activity instanceof SearchActivityPhone) {
            HashMap<String, Object> params = new HashMap<>();
            params.putAll(getCommonParamsInSearchScene(activity));
            params.put("item_type", "dialog");
            params.put("item_name", "login_dialog");
            OneTrackAnalyticUtils.trackEvent("expose", params);
            Log.i(TAG, "trackLoginDialogExpose");
        }
    }

    private void trackLoginButtonClick(Activity activity) {
        if (activity instanceof SearchActivityPhone) {
            HashMap<String, Object> params = new HashMap<>();
            params.putAll(getCommonParamsInSearchScene(activity));
            params.put("item_type", "dialog");
            params.put("item_name", "login_dialog_btn");
            OneTrackAnalyticUtils.trackEvent("click", params);
            Log.i(TAG, "trackLoginButtonClick");
        }
    }

    /**
     * Does nothing unless the activity is known to ActivityMonitor as active. Cancelling the
     * dialog or pressing its negative button reports ERROR_LOGIN_CANCEL straight to the callback,
     * without going through loginCallbackList.
     */
    public void showLoginDialog(final Activity activity, final LoginCallback loginCallback) {
        if (activity == null || !ActivityMonitor.isActive(activity)) {
            return;
        }

        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_login, null);
        final CheckBox checkbox = (CheckBox) contentView.findViewById(R.id.login_user_agreement_checkbox);
        TextView description = (TextView) contentView.findViewById(R.id.login_user_agreement_tv);
        final CharSequence text = Client.isEnableDarkMode() ? getArgument(activity, R.string.login_user_agreement_dark) : getArgument(activity, R.string.login_user_agreement);
        description.setMovementMethod(LinkMovementMethod.getInstance());
        description.setText(text);
        description.setLinkTextColor(activity.getResources().getColor(R.color.privacy_text_color));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.login_title);
        dialogBuilder.setView(contentView);
        // The null listener here is replaced after show(), because only then does getButton return
        // the real button.
        dialogBuilder.setPositiveButton(activity.getString(R.string.login), null);
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (loginCallback != null) {
                    loginCallback.onLoginFailed(ERROR_LOGIN_CANCEL);
                }
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (loginCallback != null) {
                    loginCallback.onLoginFailed(ERROR_LOGIN_CANCEL);
                }
            }
        });

        AlertDialog confirmDialog = dialogBuilder.create();
        confirmDialog.show();
        trackLoginDialogExpose(activity);
        // A listener set on the shown button replaces the builder's auto-dismiss, so the dialog
        // stays open and shows a hint while the agreement box is unchecked.
        confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (checkbox.isChecked()) {
                // The permit is written synchronously before login, because login reads it at once
                // through useSystemAccountLogin.
                PrefUtils.setBooleanSync(PREF_IS_PERMIT_LOGIN_STATE, true);
                LoginManager.getManager().login(activity, loginCallback);
                trackLoginButtonClick(activity);
                confirmDialog.dismiss();
            } else {
                MarketApp.showToast(activity.getString(R.string.login_hint_click_agree), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * The string resource must take four format arguments, filled in this order: account
     * agreement, account privacy, user agreement and privacy URL.
     */
    public CharSequence getArgument(final Activity activity, int textId) {
        return TextUtils.getHtmlStyleText(String.format(activity.getString(textId), UserAgreement.getAccountAgreementUrl(), UserAgreement.getAccountPrivacyUrl(), UserAgreement.getUserAgreementUrl(), UserAgreement.getPrivacyUrl()));
    }

    /**
     * Confirming only clears this app's session and permit; the system account stays on the
     * device. With the permit false, later broadcasts of type 2 no longer fetch tokens. A context
     * that is an Activity is finished afterwards.
     */
    public void showLogoutDialog(final Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_logout, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.logout_title);
        dialogBuilder.setView(contentView);
        dialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            PrefUtils.setBooleanSync(PREF_IS_PERMIT_LOGIN_STATE, false);
            onAccountLogout();
            MarketApp.showToast(context.getString(R.string.logout_success), Toast.LENGTH_SHORT);
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.finish();
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        });

        AlertDialog confirmDialog = dialogBuilder.create();
        confirmDialog.show();
    }

    /**
     * Matches by equals, so callbacks added through the weak wrappers cannot be removed by passing
     * the original object.
     */
    public void removeAccountAuthCallback(AccountAuthCallback callback) {
        if (callback != null) {
            accountAuthCallbackList.remove(callback);
        }
    }

    public void removeLoginCallback(LoginCallback callback) {
        if (callback != null) {
            loginCallbackList.remove(callback);
        }
    }

    /**
     * Invalidates the stored extended token for the "com.xiaomi" type. It does not clear the
     * in-memory fields.
     */
    public void invalidateAuthToken() {
        mAccountManager.invalidateAuthToken("com.xiaomi", mAuthToken);
    }

    /**
     * Login with no activity and no callback: any KEY_INTENT result is dropped and the token
     * callback runs instead. If login is not permitted, nothing is refetched.
     */
    public void invalidAuthTokenAndReacquire() {
        invalidateAuthToken();
        login(null, null);
    }

    /**
     * Non-interactive fetch, because it uses getAuthToken with notifyAuthFailure false. The
     * callback is queued before the permit check so that MARKET_REFUSE reaches it through
     * onAccountLoginFailed.
     */
    public synchronized void getAccountInfo(final LoginCallback callback) {
        mAuthToken = null;
        mCUserId = null;
        mUserId = null;
        mServiceToken = null;
        mSecurity = null;

        loginCallbackList.add(callback);

        if (!useSystemAccountLogin()) {
            onAccountLoginFailed(ERROR_LOGIN_MARKET_REFUSE);
            return;
        }

        // Trace sections wrap only the account lookup, which may hit AccountManager when the cache
        // is empty.
        Trace.beginSection("getAccountInfo.getAccountsByType");
        Account[] accounts = getAccounts();
        Trace.endSection();

        // NO_ACCOUNT is produced only here, while login answers the same situation by starting
        // addAccount.
        if (accounts.length == 0) {
            if (getAccountsByType("com.xiaomi.unactivated").length != 0) {
                onAccountLoginFailed(ERROR_LOGIN_UNACTIVE);
                return;
            }

            onAccountLoginFailed(ERROR_LOGIN_NO_ACCOUNT);
        } else {
            mAccountManager.getAuthToken(accounts[0], Constants.DEFAULT_SERVICE_ID, null, false,
                    mGetAuthTokenCallback, null);
        }
    }

    /**
     * Each call wraps the listener in a new WeakReference, so adding the same listener twice makes
     * it fire twice.
     */
    public synchronized void addLoginListener(AccountListener listener) {
        if (listener == null) {
            return;
        }
        mAccountListeners.add(new WeakReference<>(listener));
    }

    /**
     * Removal goes through Algorithms.removeWeakReference, because the set holds wrappers and not
     * the listeners themselves.
     */
    public synchronized void removeLoginListener(AccountListener listener) {
        if (listener == null) {
            return;
        }

        if (mAccountListeners != null) {
            Algorithms.removeWeakReference(mAccountListeners, listener);
        }
    }

    private void clearAccountsCache() {
        sAccountCaches.clear();
    }

    /**
     * Caches only real AccountManager results. While the user agreement forbids network access, it
     * returns a fresh empty array without caching it, so the first call after permission queries
     * the system.
     */
    private Account[] getAccountsByType(String type) {
        Account[] cached = sAccountCaches.get(type);
        if (cached != null) {
            return cached;
        }

        if (!UserAgreement.allowConnectNetwork()) {
            return new Account[]{};
        }

        Account[] result = mAccountManager.getAccountsByType(type);
        sAccountCaches.put(type, result);
        return result;
    }

    public Account[] getAccounts() {
        return getAccountsByType("com.xiaomi");
    }

    /**
     * Defaults to true, so a fresh install may use the system account until the logout dialog
     * stores false.
     */
    public boolean useSystemAccountLogin() {
        return PrefUtils.getBoolean(PREF_IS_PERMIT_LOGIN_STATE, true);
    }

    /**
     * @return Whether the system xiaomi account is available
     */
    public boolean isSystemLogin() {
        // Same check as hasSystemAccount. It ignores the cached tokens and the permit preference.
        return getAccounts().length > 0;
    }
}
