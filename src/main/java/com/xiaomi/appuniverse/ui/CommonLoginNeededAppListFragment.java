/*
 * Gates a paged app list behind account login. onCreateView looks up the content container and the
 * login hint views, and onActivityCreated must follow it because it registers this fragment as an
 * account listener, wires the login button and then calls loadOrLogin. loadOrLogin reads the
 * current login status and either shows the content and loads data, or hides the content and shows
 * a login or activation hint. mShouldLoadData is set by loadOrLogin and read by shouldLoadData and
 * refreshData, so the base list does not fetch while logged out. Login callbacks and onLogin
 * re-run loadOrLogin, while onLogout recreates the whole activity.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.widget.CommonPagerAppListFragment;
import com.xiaomi.xmsf.account.LoginManager;

public abstract class CommonLoginNeededAppListFragment extends CommonPagerAppListFragment implements
        LoginManager.AccountListener {
    /**
     * Stays false until loadOrLogin sees a logged-in status; shouldLoadData and refreshData both
     * consult it.
     */
    protected boolean mShouldLoadData = false;
    protected View mContentViewContainer;
    protected View mLoginHintView;
    protected Button mLoginButton;
    protected TextView mHintTextView;
    /**
     * Cached by loadOrLogin and read later by the login button's click handler.
     */
    private LoginManager mLoginManager;

    /**
     * Both outcomes re-read the login status through loadOrLogin rather than trusting the
     * callback, so even a failed login leaves the hint matching the real status; a finishing or
     * missing context is skipped.
     */
    private final LoginManager.LoginCallback mLoginCallback = new LoginManager.LoginCallback() {
        @Override
        public void onLoginFailed(int errCode) {
            BaseActivity context = context();
            if (context != null && !context.isFinishing()) {
                // if login failed, loadOrLogin() processes logic by login status.
                // If status is 3 , prompt user to activate your account
                // If status is 2, 4 or 5, prompt user to log in
                loadOrLogin();
            }
        }

        @Override
        public void onLoginSucceed(String userId, String servicesToken, String securityStatus) {
            BaseActivity context = context();
            if (context != null && !context.isFinishing()) {
                loadOrLogin();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with removeLoginListener in onDestroy; onLogin and onLogout arrive through this
        // registration.
        LoginManager.getManager().addLoginListener(this);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, only a long toast is shown and neither a login flow nor account
                // settings is opened.
                if (!ConnectivityManagerCompat.isConnected()) {
                    MarketApp.showToast(getString(R.string.no_network_description),
                            Toast.LENGTH_LONG);
                    return;
                }

                // Logged-out and no-account statuses start a login flow, an inactive account opens
                // account settings, and any other status does nothing on click.
                switch (mLoginManager.hasLogin()) {
                    case LoginManager.STATUS_SYSTEM_LOGOUT:
                    case LoginManager.STATUS_SYSTEM_NO_ACCOUNT:
                    case LoginManager.STATUS_MARKET_LOGOUT:
                        LoginManager.getManager().loginWithWeakCallback(context(), mLoginCallback);
                        break;
                    case LoginManager.STATUS_SYSTEM_UNACTIVE:
                        mLoginManager.gotoAccountSetting();
                        break;
                }
            }
        });

        // Runs after the click listener is set, so the initial status decides whether content or
        // the hint is visible.
        loadOrLogin();
    }

    /**
     * check login status, if logged in, load data and show content, if not logged in, show login hint for user<br/>
     */
    private void loadOrLogin() {
        // A callback can arrive after the fragment has left its activity; returning here avoids
        // touching views without a host.
        if (getActivity() == null) {
            return;
        }

        mLoginManager = LoginManager.getManager();
        switch (mLoginManager.hasLogin()) {
            case LoginManager.STATUS_SYSTEM_LOGIN:
                // Set before loadData, so the flag already reads true if that load consults
                // shouldLoadData.
                mShouldLoadData = true;
                mLoginHintView.setVisibility(View.GONE);
                mContentViewContainer.setVisibility(View.VISIBLE);
                loadData();
                break;
            case LoginManager.STATUS_SYSTEM_LOGOUT:
            case LoginManager.STATUS_SYSTEM_NO_ACCOUNT:
            case LoginManager.STATUS_MARKET_LOGOUT:
                // Clearing the flag makes refreshData drop later refresh requests while logged
                // out.
                mShouldLoadData = false;
                mContentViewContainer.setVisibility(View.GONE);
                mLoginHintView.setVisibility(View.VISIBLE);
                mLoginButton.setText(R.string.login_now);
                // Hint text comes from the subclass here, whereas the inactive-account case below
                // uses a fixed activation message.
                mHintTextView.setText(getLoginHintResource());
                break;
            case LoginManager.STATUS_SYSTEM_UNACTIVE:
                mShouldLoadData = false;
                mContentViewContainer.setVisibility(View.GONE);
                mLoginHintView.setVisibility(View.VISIBLE);
                mLoginButton.setText(R.string.activate_now);
                mHintTextView.setText(R.string.login_active_title);
                break;
        }
    }

    protected abstract int getContentViewResource();

    protected abstract int getLoginHintResource();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Only the content container id varies by subclass; the three login ids are fixed, so the
        // inflated layout must contain them.
        mContentViewContainer = view.findViewById(getContentViewResource());
        mLoginHintView = view.findViewById(R.id.login_page);
        mLoginButton = (Button) view.findViewById(R.id.login_btn);
        mHintTextView = (TextView) view.findViewById(R.id.login_hint);
        return view;
    }

    /**
     * Does not call super, so no options menu items are added from here or from the superclass
     * implementation.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected boolean shouldLoadData() {
        return mShouldLoadData;
    }

    @Override
    public void refreshData() {
        // Refresh requests are ignored until loadOrLogin has seen a logged-in status.
        if (mShouldLoadData) {
            super.refreshData();
        }
    }

    @Override
    public void onDestroy() {
        LoginManager.getManager().removeLoginListener(this);
        super.onDestroy();
    }

    @Override
    public void onLogin(String userId, String servicesToken, String securityStatus) {
        // The passed account details are unused; the status is re-read to decide what to show.
        loadOrLogin();
    }

    @Override
    public void onLogout() {
        final Activity activity = getActivity();
        // Recreating rebuilds this fragment from scratch, so it starts again from the login check;
        // a finishing or destroyed activity is left alone.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.recreate();
        }
    }
}
