/*
 * Pairs a comment-list view with its presenter: the presenter loads comments one page at a time,
 * and the view receives each page with a has-more flag, a per-page failure, or an empty state
 * built from an app summary.
 */
package com.xiaomi.appuniverse.ui.comment;

import com.xiaomi.appuniverse.ui.comment.domain.model.AppComment;
import com.xiaomi.appuniverse.ui.comment.domain.model.AppSummary;
import com.xiaomi.appuniverse.ui.comment.presenter.BasePresenter;
import com.xiaomi.appuniverse.ui.comment.presenter.BaseView;

import java.util.List;

public interface AppCommentsContract {
    interface View extends BaseView<Presenter> {

        void setProgressIndicator(boolean active);

        void showComments(List<AppComment> comments, int page, boolean hasMore);

        void loadCommentsFailed(int page);

        void showEmptyComments(AppSummary appSummary);
    }

    interface Presenter extends BasePresenter {

        void loadComments(int page);

    }
}
