/*
 * Drives the app summary screen in a fixed order: start() checks whether the page was already set
 * up, then network state, then whether both app id and package name are known, fetching app info
 * only when one is missing. The progress indicator switched on by start() is cleared by
 * onSummaryLoaded, or by start() or the fetch callback on a network failure. editComment gates
 * writing a review on installation and login state. login() opens the account login and moves to
 * the edit screen on success.
 */
package com.xiaomi.appuniverse.ui.comment;

import android.app.Activity;
import android.text.TextUtils;

import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.ui.comment.domain.usecase.AppInfoRequestValues;
import com.xiaomi.appuniverse.ui.comment.domain.usecase.AppInfoResponseValue;
import com.xiaomi.appuniverse.ui.comment.domain.usecase.UseCase;
import com.xiaomi.appuniverse.ui.comment.domain.usecase.UseCaseHandler;
import com.xiaomi.appuniverse.util.CallbackUtil;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.xmsf.account.LoginManager;

public class AppSummaryPresenter implements AppSummaryContract.Presenter {
    private final String mAppId;
    private final String mAppPkgName;
    private final UseCaseHandler mUseCaseHandler;
    private final AppSummaryContract.View mCommentView;
    private final UseCase mUseCase;
    /**
     * Becomes true only through onSummaryLoaded(true); until then, each start() repeats the
     * network and identity checks.
     */
    private boolean isPageInitialized = false;
    private UseCase.UseCaseCallback<AppInfoResponseValue> mCallback;
    private LoginManager.LoginCallback mLoginCallback;

    public AppSummaryPresenter(String appId, String appPkgName, UseCaseHandler useCaseHandler, UseCase useCase, AppSummaryContract.View commentView) {
        mAppId = appId;
        mAppPkgName = appPkgName;
        mUseCaseHandler = useCaseHandler;
        mCommentView = commentView;
        mUseCase = useCase;
        commentView.setPresenter(this);
    }

    @Override
    public void start() {
        if (isPageInitialized) {
            mCommentView.showCommentView();
            return;
        } else {
            mCommentView.setProgressIndicator(true);
        }

        if (!MarketUtils.isConnected()) {
            mCommentView.showNetworkError();
            mCommentView.setProgressIndicator(false);
            return;
        }

        // With both identifiers present, nothing is fetched; the indicator stays on until the view
        // reports back through onSummaryLoaded.
        if (!TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mAppPkgName)) {
            mCommentView.setProgressIndicator(true);
            mCommentView.showCommentView();
            return;
        }

        // app id or package name missing, fetch the app info first
        AppInfoRequestValues appInfoRequestValues = new AppInfoRequestValues(mAppId, mAppPkgName);
        // Kept in a field so the callback stays strongly referenced while the handler receives the
        // form wrapped by CallbackUtil.asWeakCallback. On success, it updates app info and shows
        // the comment view, leaving the indicator for onSummaryLoaded to clear.
        mCallback = new UseCase.UseCaseCallback<AppInfoResponseValue>() {
            @Override
            public void onSuccess(AppInfoResponseValue response) {
                AppInfo appInfo = response.getAppInfo();
                mCommentView.updateAppInfo(appInfo);
                mCommentView.showCommentView();
            }

            @Override
            public void onError() {
                mCommentView.showNetworkError();
                mCommentView.setProgressIndicator(false);
            }
        };
        mUseCaseHandler.execute(mUseCase, appInfoRequestValues, CallbackUtil.asWeakCallback(mCallback));
    }

    @Override
    public void editComment(String appId, boolean isCloudApk) {
        // if the app is not installed, don't allow to write reviews
        if (!isCloudApk && !LocalAppManager.getManager().isInstalled(appId)) {
            mCommentView.showAppNotUsed();
            return;
        }
        // Any other status code leaves the screen unchanged.
        switch (LoginManager.getManager().hasLogin()) {
            // hasLogin() returns a status code; the two logout codes and the no-account code share
            // the login prompt.
            case LoginManager.STATUS_SYSTEM_LOGOUT:
            case LoginManager.STATUS_SYSTEM_NO_ACCOUNT:
            case LoginManager.STATUS_MARKET_LOGOUT:
                // no usable account, ask for a login
                mCommentView.showLogin();
                break;
            case LoginManager.STATUS_SYSTEM_LOGIN:
                // normal branch
                mCommentView.enterCommentEditActivity();
                break;
            case LoginManager.STATUS_SYSTEM_UNACTIVE:
                // ask for activate account
                mCommentView.showActiveAccount();
                break;
            default:
                break;
        }
    }

    @Override
    public void login(Activity activity) {
        // Kept in mLoginCallback so the object stays strongly referenced after login() returns
        // while it is passed to loginWithWeakCallback. On success, it goes straight to the edit
        // screen without rechecking installation.
        mLoginCallback = new LoginManager.LoginCallback() {

            @Override
            public void onLoginSucceed(String userId, String cUserId, String serviceToken) {
                mCommentView.enterCommentEditActivity();
            }

            @Override
            public void onLoginFailed(int errorCode) {
                mCommentView.showLoginFailed(errorCode);
            }
        };
        LoginManager.getManager().loginWithWeakCallback(activity, mLoginCallback);
    }

    @Override
    public void onSummaryLoaded(boolean succeed) {
        // Both branches clear the indicator, but only success marks the page initialized, so a
        // failed load makes the next start() run the full checks again.
        if(succeed) {
            isPageInitialized = true;
            mCommentView.setProgressIndicator(false);
        } else {
            mCommentView.showNetworkError();
            mCommentView.setProgressIndicator(false);
        }
    }
}
