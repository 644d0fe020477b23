/*
 * Pairs the app summary screen with its presenter: the presenter decides whether to show the
 * comment view, a network error, a login prompt, an account activation prompt or an app-not-used
 * notice. The view also receives summary data, favor and opposite comment counts, and updated app
 * info.
 */
package com.xiaomi.appuniverse.ui.comment;

import android.app.Activity;

import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.ui.comment.domain.model.AppSummary;
import com.xiaomi.appuniverse.ui.comment.presenter.BasePresenter;
import com.xiaomi.appuniverse.ui.comment.presenter.BaseView;

public interface AppSummaryContract {
    interface View extends BaseView<Presenter> {

        void showActiveAccount();

        void showLogin();

        void showLoginFailed(int errorCode);

        void showAppNotUsed();

        void showCommentView();

        void showNetworkError();

        void setProgressIndicator(boolean active);

        void showAppSummary(AppSummary summary);

        void setOppositeCommentsCount(int count);

        void setFavorCommentsCount(int count);

        void updateAppInfo(AppInfo appInfo);

        void enterCommentEditActivity();
    }

    interface Presenter extends BasePresenter {
        void editComment(String appId, boolean isCloudApk);

        void login(Activity activity);

        void onSummaryLoaded(boolean succeed);
    }
}
