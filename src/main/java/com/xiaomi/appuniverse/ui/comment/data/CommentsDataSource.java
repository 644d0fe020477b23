/*
 * Contract for fetching one page of all, favourable or opposing comments; results come back
 * through a callback rather than a return value.
 */
package com.xiaomi.appuniverse.ui.comment.data;

import com.xiaomi.appuniverse.ui.comment.domain.model.AppComment;

import java.util.List;

public interface CommentsDataSource {

    interface GetCommentsCallback {
        /**
         * In the remote implementation, page repeats the requested pageNum and hasMore comes from
         * the response.
         */
        void onCommentsLoaded(List<AppComment> comments, int page, boolean hasMore);

        void onDataNotAvailable();
    }

    void getEntireComments(String appId, int pageNum, String pageRef, String mapUri, GetCommentsCallback callback);

    void getFavorComments(String appId, int pageNum, String pageRef, String mapUri, GetCommentsCallback callback);

    void getOppositeComments(String appId, int pageNum, String pageRef, String mapUri, GetCommentsCallback callback);
}
