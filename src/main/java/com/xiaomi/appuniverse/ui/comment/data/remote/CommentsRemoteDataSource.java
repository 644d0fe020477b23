/*
 * Loads one page of comments from the server for a product and turns the JSON into AppComment
 * objects. Each query method opens a login connection to its own endpoint joined with the product
 * id, adds the same four parameters, and waits on requestJSON. On OK it parses the response with
 * Gson into AppCommentsDTO, converts it with transfer, and calls onCommentsLoaded with the
 * requested page number. Any other network result calls onDataNotAvailable. The callback therefore
 * runs on the calling thread before the method returns. The instance is a lazily created
 * singleton.
 */
package com.xiaomi.appuniverse.ui.comment.data.remote;

import com.google.gson.Gson;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.ui.comment.data.CommentsDataSource;
import com.xiaomi.appuniverse.ui.comment.domain.model.AppComment;
import com.xiaomi.appuniverse.ui.comment.domain.model.AppCommentsDTO;
import com.xiaomi.appuniverse.ui.comment.domain.model.AppSummary;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.UriUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommentsRemoteDataSource implements CommentsDataSource {

    private static final String TAG = "CommentsRemoteDataSource";

    private static CommentsRemoteDataSource INSTANCE = null;

    private CommentsRemoteDataSource() {}

    public static CommentsRemoteDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CommentsRemoteDataSource();
        }
        return INSTANCE;
    }
    /**
     * One AppSummary is built per response and shared by every comment in the list. The star
     * counts go from five stars down to one, so point5Count=10 and point1Count=2 give {10, …, 2}.
     */
    private List<AppComment> transfer(AppCommentsDTO commentsDTO) {
        AppSummary appSummary = new AppSummary(commentsDTO.versionName, commentsDTO.displayName, commentsDTO.score,
                commentsDTO.commentCount, new int[] {commentsDTO.point5Count, commentsDTO.point4Count,
                commentsDTO.point3Count, commentsDTO.point2Count, commentsDTO.point1Count}, commentsDTO.hasBoughtApp);
        List<AppComment> list = new ArrayList<AppComment>();
        for (AppCommentsDTO.Comments comments : commentsDTO.comments) {
            list.add(new AppComment(appSummary, comments.commentValue, comments.pointValue, comments.nickname,
                    comments.updateTime, comments.versionName));
        }
        // An empty page still returns one placeholder comment carrying the summary, which marks
        // that shared summary as empty. The list is therefore never empty, and callers check
        // getAppSummary().isEmptyComments().
        if (list.isEmpty()) {
            list.add(new AppComment(appSummary));
        }
        return list;
    }

    @Override
    public void getEntireComments(String productId, int pageNum, String pageRef, String sourcePackage,
                                           final GetCommentsCallback callback) {
        // The endpoint is the comment-list constant joined with productId.
        Connection connection = ConnectionBuilder.newLoginConnection(UriUtils.connect(Constants.COMMENT_LIST_URL, productId));
        connection.getParameter().add("page", pageNum);
        // stamp is always sent as 0, and the same holds in the other two queries.
        connection.getParameter().add("stamp", 0);
        connection.getParameter().add("pageRef", pageRef);
        connection.getParameter().add("sourcePackage", sourcePackage);

        // Every result other than OK is reported the same way, with no error detail passed on.
        if (connection.requestJSON() == Connection.NetworkError.OK) {
            final JSONObject response = connection.getResponse();
            AppCommentsDTO commentsDTO = new Gson().fromJson(response.toString(), AppCommentsDTO.class);
            // Only the full-list query logs the raw JSON of an empty page; the transfer that
            // follows still yields the placeholder.
            if (commentsDTO.comments.isEmpty()) {
                Log.i(TAG, "comment is empty, json is " + response.toString());
            }
            // The page passed back is the requested pageNum, not a value read from the response.
            callback.onCommentsLoaded(transfer(commentsDTO), pageNum, commentsDTO.hasMore);
        } else {
            callback.onDataNotAvailable();
        }
    }

    @Override
    public void getFavorComments(String productId, int pageNum, String pageRef, String sourcePackage,
                                 final GetCommentsCallback callback) {
        Connection connection = ConnectionBuilder.newLoginConnection(UriUtils.connect(Constants.GOOD_COMMENT_LIST_URL, productId));
        connection.getParameter().add("page", pageNum);
        connection.getParameter().add("stamp", 0);
        connection.getParameter().add("pageRef", pageRef);
        connection.getParameter().add("sourcePackage", sourcePackage);

        if (connection.requestJSON() == Connection.NetworkError.OK) {
            final JSONObject response = connection.getResponse();
            AppCommentsDTO commentsDTO = new Gson().fromJson(response.toString(), AppCommentsDTO.class);
            // Same parsing and placeholder rules as the full list, without the empty-page log.
            callback.onCommentsLoaded(transfer(commentsDTO), pageNum, commentsDTO.hasMore);
        } else {
            callback.onDataNotAvailable();
        }
    }

    @Override
    public void getOppositeComments(String productId, int pageNum, String pageRef, String sourcePackage, final GetCommentsCallback callback) {
        Connection connection = ConnectionBuilder.newLoginConnection(UriUtils.connect(Constants.BAD_COMMENT_LIST_URL, productId));
        connection.getParameter().add("page", pageNum);
        connection.getParameter().add("stamp", 0);
        connection.getParameter().add("pageRef", pageRef);
        connection.getParameter().add("sourcePackage", sourcePackage);

        if (connection.requestJSON() == Connection.NetworkError.OK) {
            final JSONObject response = connection.getResponse();
            AppCommentsDTO commentsDTO = new Gson().fromJson(response.toString(), AppCommentsDTO.class);
            // Same flow as the other queries, against the opposing-comment endpoint.
            callback.onCommentsLoaded(transfer(commentsDTO), pageNum, commentsDTO.hasMore);
        } else {
            callback.onDataNotAvailable();
        }

    }
}
