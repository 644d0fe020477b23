/*
 * Loads one page of an app's comments by routing the request to the repository's entire, favorable
 * or unfavorable comments call according to the request type. Each call gets a fresh callback
 * object. It turns the repository's result into AppCommentsResponseValues for onSuccess, or into
 * onError when no data is available. The callback calls getUseCaseCallback() when the result
 * arrives, not when the request is made.
 */
package com.xiaomi.appuniverse.ui.comment.domain.usecase;

import com.xiaomi.appuniverse.ui.comment.data.CommentsDataSource;
import com.xiaomi.appuniverse.ui.comment.data.CommentsRepository;
import com.xiaomi.appuniverse.ui.comment.domain.model.AppComment;

import java.util.List;

public class GetAppCommentsUseCase extends UseCase<AppCommentsRequestValues, AppCommentsResponseValues> {
    /**
     * Values of the request's type: 0 maps to getEntireComments, 1 to getFavorComments and 2 to
     * getOppositeComments.
     */
    public static final int COMMENT_TYPE_ENTIRE = 0;
    public static final int COMMENT_TYPE_FAVOR = 1;
    public static final int COMMENT_TYPE_OPPOSITE = 2;

    private final CommentsRepository mRepository;

    public GetAppCommentsUseCase(CommentsRepository repository){
        mRepository = repository;
    }

    @Override
    protected void executeUseCase(AppCommentsRequestValues requestValues) {
        int commentType = requestValues.getType();
        String appId = requestValues.getAppId();
        int page = requestValues.getPage();
        String ref = requestValues.getRef();
        String sourcePackage = requestValues.getSourcePackage();

        // There is no default branch, so an unknown type makes no repository call and the use case
        // callback is never invoked.
        switch (commentType){
            case COMMENT_TYPE_ENTIRE:
                mRepository.getEntireComments(appId, page, ref, sourcePackage, new CommentsDataSourceResponse());
                break;
            case COMMENT_TYPE_FAVOR:
                mRepository.getFavorComments(appId, page, ref, sourcePackage, new CommentsDataSourceResponse());
                break;
            case COMMENT_TYPE_OPPOSITE:
                mRepository.getOppositeComments(appId, page, ref, sourcePackage, new CommentsDataSourceResponse());
                break;
        }
    }

    /**
     * A non-static inner class, so it can reach the enclosing use case's getUseCaseCallback().
     */
    private final class CommentsDataSourceResponse implements CommentsDataSource.GetCommentsCallback{
        public CommentsDataSourceResponse(){}

        @Override
        public void onCommentsLoaded(List<AppComment> appComments, int page, boolean hasMore) {
            // The list, page and hasMore flag pass through unchanged from the data source.
            getUseCaseCallback().onSuccess(new AppCommentsResponseValues(
                    appComments, page, hasMore));
        }

        @Override
        public void onDataNotAvailable() {
            // The failure carries no detail, because onError takes no arguments.
            getUseCaseCallback().onError();
        }
    }
}
