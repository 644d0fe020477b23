/*
 * Immutable result for one page of comments that GetAppCommentsUseCase builds from the data source
 * callback's list, page number and has-more flag before handing it to onSuccess.
 */
package com.xiaomi.appuniverse.ui.comment.domain.usecase;

import com.xiaomi.appuniverse.ui.comment.domain.model.AppComment;

import java.util.List;

/**
 * 所有Model都需要统一继承{@link UseCase.ResponseValue}
 */
public final class AppCommentsResponseValues implements UseCase.ResponseValue {
    /**
     * Stored by reference as given, not copied here.
     */
    private final List<AppComment> mAppComments;
    private final int mPage;
    /**
     * Whether the data source reported further pages after this one.
     */
    private final boolean mHasMore;

    public AppCommentsResponseValues(List<AppComment> appComments, int page, boolean hasMore) {
        this.mAppComments = appComments;
        this.mPage = page;
        this.mHasMore = hasMore;
    }

    public List<AppComment> getAppComments() {
        return mAppComments;
    }

    public int getPage() {
        return mPage;
    }

    public boolean isHasMore() {
        return mHasMore;
    }
}
