/*
 * Sits between the use cases and a single data source, forwarding each of the three comment
 * queries and relaying the result to the caller's callback. The instance is a lazy singleton built
 * around whichever data source the first getInstance call supplies. Only the full-list query
 * passes its results through the two refresh hooks before the caller sees them; both hooks have
 * empty bodies. Because the remote source calls back inline, the caller's callback runs on the
 * thread that made the request.
 */
package com.xiaomi.appuniverse.ui.comment.data;

import com.xiaomi.appuniverse.ui.comment.domain.model.AppComment;

import java.util.List;

public class CommentsRepository {

    private static CommentsRepository INSTANCE = null;

    private final CommentsDataSource mRemoteDataSource;

    private CommentsRepository(CommentsDataSource remoteDataSource) {
        mRemoteDataSource = remoteDataSource;
    }

    /**
     * The argument is only used when no instance exists yet; later calls ignore it and keep the
     * original data source.
     */
    public static CommentsRepository getInstance(CommentsDataSource remoteDataSource) {
        if (INSTANCE == null) {
            INSTANCE = new CommentsRepository(remoteDataSource);
        }
        return INSTANCE;
    }

    public void getEntireComments(String productId, int pageNum, String pageRef, String sourcePackage, CommentsDataSource.GetCommentsCallback callback) {
        mRemoteDataSource.getEntireComments(productId, pageNum, pageRef, sourcePackage, new CommentsDataSource.GetCommentsCallback() {
            @Override
            public void onCommentsLoaded(List<AppComment> comments, int page, boolean hasMore) {
                // The hooks run before the caller's callback, so anything they store is in place
                // by the time the caller reacts.
                onRefreshMemoryCache(comments, page, hasMore);
                onRefreshLocalDataSource(comments, page, hasMore);
                callback.onCommentsLoaded(comments, page, hasMore);
            }

            @Override
            public void onDataNotAvailable() {
                callback.onDataNotAvailable();
            }
        });
    }

    /**
     * Unlike the full list, favourable results skip the cache hooks and go straight to the caller.
     */
    public void getFavorComments(String productId, int pageNum, String pageRef, String sourcePackage, CommentsDataSource.GetCommentsCallback callback) {
        mRemoteDataSource.getFavorComments(productId, pageNum, pageRef, sourcePackage, new CommentsDataSource.GetCommentsCallback() {
            @Override
            public void onCommentsLoaded(List<AppComment> comments, int page, boolean hasMore) {
                callback.onCommentsLoaded(comments, page, hasMore);
            }

            @Override
            public void onDataNotAvailable() {
                callback.onDataNotAvailable();
            }
        });
    }

    public void getOppositeComments(String productId, int pageNum, String pageRef, String sourcePackage, CommentsDataSource.GetCommentsCallback callback) {
        mRemoteDataSource.getOppositeComments(productId, pageNum, pageRef, sourcePackage, new CommentsDataSource.GetCommentsCallback() {
            @Override
            public void onCommentsLoaded(List<AppComment> comments, int page, boolean hasMore) {
                callback.onCommentsLoaded(comments, page, hasMore);
            }

            @Override
            public void onDataNotAvailable() {
                callback.onDataNotAvailable();
            }
        });
    }

    /**
     * Both refresh hooks have empty bodies, so a full-list load currently leaves no stored state
     * here.
     */
    private void onRefreshMemoryCache(List<AppComment> comments, int page, boolean hasMore) {

    }
    private void onRefreshLocalDataSource(List<AppComment> comments, int page, boolean hasMore) {

    }
}
