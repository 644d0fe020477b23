/*
 * Shows an app's rating summary and its comment list, driven by two presenters that call back into
 * this activity. The summary presenter starts first. When it calls showCommentView, the comments
 * presenter is made, once, and started; its results arrive through the inner CommentsView. Pages
 * load on demand. Each successful page sets the next page number and whether more exist, and the
 * scroll listener and footer retry request that page while no load is running. mIsLoading stops
 * overlapping loads. Writing a comment goes through the summary presenter, which may ask for login
 * or installation before enterCommentEditActivity opens the editor.
 */
package com.xiaomi.appuniverse.ui.comment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.detail.CommentEditActivity;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.LoadError;
import com.xiaomi.appuniverse.ui.AppCommentsHeaderView;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.EmptyLoadingView;
import com.xiaomi.appuniverse.ui.comment.domain.model.AppComment;
import com.xiaomi.appuniverse.ui.comment.domain.model.AppSummary;
import com.xiaomi.appuniverse.ui.comment.domain.usecase.GetAppCommentsUseCase;
import com.xiaomi.appuniverse.ui.comment.ui.AppCommentAdapter;
import com.xiaomi.appuniverse.ui.comment.ui.RecyclerViewLoadMoreListener;
import com.xiaomi.appuniverse.widget.FooterLoadingView;
import com.xiaomi.appuniverse.widget.Refreshable;
import com.xiaomi.xmsf.account.LoginManager;

import java.util.List;

/**
 * The comments of one app (intent extras appId, ref and, when known, packageName): the rating
 * summary on top and the comments below, a page at a time as the list reaches its end. The menu
 * item writes a comment, once the app is installed and the account signed in.
 */
@PageSettings(pageTag = "comments", layoutRes = R.layout.app_comments_activity, needSearchView = false)
public class CommentsActivity extends BaseActivity implements AppSummaryContract.View {
    private String mAppId;
    private String mPackageName;
    private String mRef;
    private AppInfo mAppInfo;

    private AppCommentsHeaderView mHeaderView;
    private EmptyLoadingView mLoadingView;
    private FooterLoadingView mFooterView;
    private AppCommentAdapter mAdapter;
    private AppSummaryContract.Presenter mSummaryPresenter;
    private AppCommentsContract.Presenter mCommentsPresenter;
    private final CommentsView mCommentsView = new CommentsView();

    /**
     * Page that the next load asks for; only a successful page moves it on, so after a failure the
     * same page is asked again.
     */
    private int mNextPage = 0;
    private boolean mHasMore = false;
    /**
     * Set by the comments presenter's progress calls; while true, further page requests are
     * ignored.
     */
    private boolean mIsLoading = false;

    @Override
    protected boolean handleIntent(boolean isCreate) {
        super.handleIntent(isCreate);
        Intent intent = getIntent();
        mAppId = intent.getStringExtra("appId");
        mPackageName = intent.getStringExtra("packageName");
        mRef = intent.getStringExtra("ref");
        // The page can work from either id. With neither, this returns false, and onCreate below
        // stops early when the activity is finishing.
        return !TextUtils.isEmpty(mAppId) || !TextUtils.isEmpty(mPackageName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        CommentsViewCompat.configActionBar(getAppCompatActionBar(), this);

        mHeaderView = findViewById(R.id.header);
        mLoadingView = findViewById(R.id.loading);
        mLoadingView.getArgs().setRefreshable(new Refreshable() {
            @Override
            public void refreshData() {
                // Retrying from the full-page loading view starts the whole chain again from the
                // summary.
                mSummaryPresenter.start();
            }
        });

        RecyclerView list = findViewById(R.id.comment_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new AppCommentAdapter();
        list.setAdapter(mAdapter);
        mFooterView = (FooterLoadingView) LayoutInflater.from(this)
                .inflate(R.layout.loading_footer, list, false);
        mFooterView.setId(R.id.footer);
        // The footer's retry asks for mNextPage again, which a failed load left unchanged.
        mFooterView.setRefreshable(new Refreshable() {
            @Override
            public void refreshData() {
                loadNextPage();
            }
        });
        mAdapter.setFooterView(mFooterView);
        list.addOnScrollListener(new RecyclerViewLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Scrolling to the end loads only while the last response said more pages exist.
                if (mHasMore) {
                    loadNextPage();
                }
            }
        });

        // The presenter is not kept here; the next line needs mSummaryPresenter to have been set
        // through setPresenter while it was built.
        new AppSummaryPresenter(mAppId, mPackageName, Injection.provideUseCaseHandler(),
                Injection.provideGetAppInfoUseCase(), this);
        mSummaryPresenter.start();
    }

    private void createCommentsPresenter() {
        // Made at most once. It uses mAppId as it stands then, which updateAppInfo may have
        // replaced with the server's value.
        if (mCommentsPresenter == null) {
            new AppCommentsPresenter(mAppId, mRef, getSourcePackage(),
                    GetAppCommentsUseCase.COMMENT_TYPE_ENTIRE, Injection.provideUseCaseHandler(),
                    Injection.provideGetAppCommentsUseCase(), mCommentsView);
        }
    }

    private void loadNextPage() {
        // Skips while a page is loading or before the comments presenter exists.
        if (mIsLoading || mCommentsPresenter == null) {
            return;
        }
        mCommentsPresenter.loadComments(mNextPage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CommentsViewCompat.onCreateMenuItem(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.edit_comment) {
            // The summary presenter decides which of the login, install or edit callbacks below
            // follow.
            mSummaryPresenter.editComment(mPackageName, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // AppSummaryContract.View

    @Override
    public void setPresenter(AppSummaryContract.Presenter presenter) {
        mSummaryPresenter = presenter;
    }

    @Override
    public void showActiveAccount() {
        LoginManager.getManager().gotoAccountSetting();
    }

    @Override
    public void showLogin() {
        mSummaryPresenter.login(this);
    }

    @Override
    public void showLoginFailed(int errorCode) {
        MarketApp.showToast(getString(R.string.comments_login_failed), Toast.LENGTH_SHORT);
    }

    @Override
    public void showAppNotUsed() {
        MarketApp.showToast(getString(R.string.comments_need_install), Toast.LENGTH_SHORT);
    }

    @Override
    public void showCommentView() {
        createCommentsPresenter();
        mCommentsPresenter.start();
    }

    @Override
    public void showNetworkError() {
        mLoadingView.mNotifiable.stopLoading(false, false, LoadError.NETWORK_ERROR);
    }

    @Override
    public void setProgressIndicator(boolean active) {
        if (active) {
            mLoadingView.mNotifiable.startLoading(mAdapter.getItemCount() > 1);
        } else if (mLoadingView.mNotifiable.mIsLoading) {
            mLoadingView.mNotifiable.stopLoading(mAdapter.getItemCount() > 1, false, 0);
        }
    }

    @Override
    public void showAppSummary(AppSummary summary) {
        if (summary == null) {
            return;
        }
        // The total comes as a wider number and is cast to int for the header.
        mHeaderView.updateCommentSummary(summary.getAverageScore(), (int) summary.getTotalCommendCounts());
        int[] levels = summary.getStarLevel();
        if (levels != null) {
            mHeaderView.showCountsPerStarLevel(levels);
        }
        if (!TextUtils.isEmpty(summary.getDisplayName())) {
            CommentsViewCompat.updateActionBarTitle(getAppCompatActionBar(), summary.getDisplayName());
        }
    }

    @Override
    public void setOppositeCommentsCount(int count) {
    }

    @Override
    public void setFavorCommentsCount(int count) {
    }

    @Override
    public void updateAppInfo(AppInfo appInfo) {
        if (appInfo == null) {
            return;
        }
        mAppInfo = appInfo;
        // Takes the ids from the loaded app info, so later loads and the editor use them even when
        // the intent gave only one.
        mAppId = appInfo.appId;
        mPackageName = appInfo.packageName;
    }

    @Override
    public void enterCommentEditActivity() {
        Intent intent = new Intent(this, CommentEditActivity.class);
        // Version extras are sent only once the app info is known; versionCode is sent as a
        // string.
        intent.putExtra("itemId", mAppId);
        if (mAppInfo != null) {
            intent.putExtra("displayName", mAppInfo.displayName);
            intent.putExtra("versionName", mAppInfo.versionName);
            intent.putExtra("versionCode", String.valueOf(mAppInfo.versionCode));
        }
        startActivity(intent);
    }

    /**
     * The paged list of comments.
     */
    private class CommentsView implements AppCommentsContract.View {

        @Override
        public void setPresenter(AppCommentsContract.Presenter presenter) {
            // Stores the comments presenter built in createCommentsPresenter; loadNextPage needs
            // it.
            mCommentsPresenter = presenter;
        }

        @Override
        public void setProgressIndicator(boolean active) {
            // Only starting is shown here; the footer's loading view stops in the result callbacks
            // below.
            mIsLoading = active;
            if (active) {
                mFooterView.mNotifiable.startLoading(mAdapter.getItemCount() > 1);
            }
        }

        @Override
        public void showComments(List<AppComment> comments, int page, boolean hasMore) {
            // The first page carries the summary in its first comment and refreshes the header.
            if (page == 0 && !comments.isEmpty()) {
                showAppSummary(comments.get(0).getAppSummary());
            }
            mAdapter.appendComments(comments);
            // Page 2 loaded means page 3 is asked for next.
            mNextPage = page + 1;
            mHasMore = hasMore;
            mFooterView.mNotifiable.stopLoading(true, false, hasMore, 0);
            mSummaryPresenter.onSummaryLoaded(true);
        }

        @Override
        public void loadCommentsFailed(int page) {
            // The -1 code leaves the footer in its error state with a retry; only a failed first
            // page counts as a failed summary load.
            mFooterView.mNotifiable.stopLoading(mAdapter.getItemCount() > 1, false, mHasMore, -1);
            if (page == 0) {
                mSummaryPresenter.onSummaryLoaded(false);
            }
        }

        @Override
        public void showEmptyComments(AppSummary appSummary) {
            showAppSummary(appSummary);
            // Stops scroll-triggered loads, since there is nothing more to fetch.
            mHasMore = false;
            mFooterView.mNotifiable.stopLoading(false, false, false, 0);
            // With no comments the loading view ends on its empty text.
            mLoadingView.getArgs().setSuccessText(getString(R.string.comments_empty));
            mSummaryPresenter.onSummaryLoaded(true);
        }
    }
}
