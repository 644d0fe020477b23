/*
 * Loads one page of an app's comments through a use case handler and routes the response to the
 * view. Each loadComments call turns the progress indicator on and builds request values from the
 * fixed app identity plus the page. It then replaces mCallback, which keeps the callback strongly
 * referenced while the handler receives it wrapped by CallbackUtil.asWeakCallback. Every outcome
 * ends by turning the indicator off.
 */
package com.xiaomi.appuniverse.ui.comment;

import com.xiaomi.appuniverse.ui.comment.domain.model.AppComment;
import com.xiaomi.appuniverse.ui.comment.domain.usecase.AppCommentsRequestValues;
import com.xiaomi.appuniverse.ui.comment.domain.usecase.AppCommentsResponseValues;
import com.xiaomi.appuniverse.ui.comment.domain.usecase.UseCase;
import com.xiaomi.appuniverse.ui.comment.domain.usecase.UseCaseHandler;
import com.xiaomi.appuniverse.util.CallbackUtil;

import java.util.List;

public class AppCommentsPresenter implements AppCommentsContract.Presenter {
    private final String mAppId;
    private final String mRef;
    private final String mSourcePackage;
    private final int mCommentType;
    private final UseCaseHandler mUseCaseHandler;
    private final UseCase mUseCase;
    private final AppCommentsContract.View mView;
    /**
     * Set only after a successful response, so start() retries page 0 after an error but skips
     * reloading once data has arrived.
     */
    private boolean isInitialized = false;
    private UseCase.UseCaseCallback<AppCommentsResponseValues> mCallback;

    public AppCommentsPresenter(String appId, String ref, String sourcePackage, int commentType, UseCaseHandler useCaseHandler, UseCase useCase, AppCommentsContract.View commentView) {
        mAppId = appId;
        mRef = ref;
        mSourcePackage = sourcePackage;
        mCommentType = commentType;
        mUseCaseHandler = useCaseHandler;
        mUseCase = useCase;
        mView = commentView;
        commentView.setPresenter(this);
    }

    @Override
    public void loadComments(final int page) {
        mView.setProgressIndicator(true);
        AppCommentsRequestValues appCommentsRequestValues = new
                AppCommentsRequestValues(mAppId, mCommentType, page, mRef, mSourcePackage);
        mCallback = new UseCase.UseCaseCallback<AppCommentsResponseValues>() {
            @Override
            public void onSuccess(AppCommentsResponseValues response) {
                isInitialized = true;
                List<AppComment> comments = response.getAppComments();
                int responsePage = response.getPage();
                boolean hasMore = response.isHasMore();

                // A single item whose summary reports empty comments means there are no comments.
                // On page 0 the view shows the empty state, while on a later page, say page 2, it
                // is reported as a failed load of page 2.
                if (comments.size() == 1 && comments.get(0).getAppSummary().isEmptyComments()) {
                    if (responsePage != 0) {
                        mView.loadCommentsFailed(responsePage);
                    } else {
                        mView.showEmptyComments(comments.get(0).getAppSummary());
                    }
                } else {
                    mView.showComments(comments, responsePage, hasMore);
                }
                mView.setProgressIndicator(false);
            }

            @Override
            public void onError() {
                // Reports the requested page, since no response page is available on error.
                mView.loadCommentsFailed(page);
                mView.setProgressIndicator(false);
            }
        };
        mUseCaseHandler.execute(mUseCase, appCommentsRequestValues, CallbackUtil.asWeakCallback(mCallback));
    }

    @Override
    public void start() {
        if (!isInitialized) {
            loadComments(0);
        }
    }


    private class PageCommentCache {
        private final List<AppComment> mComments;
        private final boolean mHasMore;

        public PageCommentCache(List<AppComment> comments, boolean
                hasMore) {
            mComments = comments;
            mHasMore = hasMore;
        }
    }
}
