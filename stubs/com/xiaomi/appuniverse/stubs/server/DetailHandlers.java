/*
 * Stand-in part: app detail, related apps, reviews (lists, threads, the user's own) and the
 * closed-beta invitation check of the stand-in for the store's server (see StoreServer). Detail
 * looks the app up by id or package; reviews are kept in memory; no invitation code is ever accepted.
 */
package com.xiaomi.appuniverse.stubs.server;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DetailHandlers {

    private static final int REVIEW_PAGE_SIZE = 20;
    private static final int COMMENT_PAGE_SIZE = 10;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);

    private final Catalogue catalogue;

    DetailHandlers(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    void register(StoreServer server) {
        // DetailViewModel.getAppDetail / AuthServiceViewModel -> CoroutineRepository
        // .getAppDetailBasicInfo -> CommonCoroutineServiceApi (API_DETAIL_BASICINFO); id "0" + packageName
        server.route("app/tabs/basicInfo/{}", this::basicInfo);
        // PreloadAppDetailService -> getAppDetailBasicInfoPreload (API_DETAIL_BASICINFO_PRELOAD)
        server.route("app/tabs/basicInfoPreload/{}", this::basicInfo);
        // DetailV2AutoDownloader -> DefaultRepository.getAppDetail -> CommonServiceApi.getAppDetail,
        // the same "app/id/{appId}" as CommonCoroutineServiceApi.getAppDetail
        server.route("app/id/{}", this::basicInfo);
        // AppDetailViewModel -> getOldAppDetail (API_APP_DETAIL) and getPopupMiniCardAds (API_DETAIL_APP)
        server.route("app", this::appEnvelope);
        // AppInfo.buildGetAppInfoConnection: ConnectionBuilder.newConnection(Constants.APP_INFO_URL)
        server.route("app/info", this::appEnvelope);
        // AppInfoLoader, DownloadAuthManager: newLoginConnection(Constants.APP_DETAIL_URL)
        server.route("app/detail", this::appEnvelope);
        // SameDeveloperViewModel -> CoroutineRepository.sameDeveloper (API_SAME_DEVELOPER)
        server.route("samedev", this::samePublisher);
        // AppSuggestViewModel -> getNativeResponse("recommend/relatedappsV2") -> getRecommendRelatedApps
        server.route("recommend/relatedappsV2", this::related);
        // RelatedAppsViewModel -> getRecommendRelatedAppsV1 (API_RECOMMEND_RELATED_APPS_V1); the network
        // diagnostics' ApiResponseTask: ConnectionBuilder.newConnection(Constants.RECOMMENDATION_URL), no package
        server.route("recommend/relatedapps", this::related);
        // AppReviewsFragment / DetailCommentFragment ("usercomment/app/listV2") -> getCommentList
        server.route("usercomment/app/listV2", this::reviews);
        // DirectDetailViewModel.fetchCommentData -> getNativeResponse("usercomment/app/directScreen/list")
        // -> getDirectCommentList (API_DIRECT_COMMENT_LIST); params as getCommentRequestParams
        server.route("usercomment/app/directScreen/list", this::directReviews);
        // CommentDetailFragment ("usercomment/app/detailV2", params itemId, commentId, page) ->
        // getCommentDetailList (API_COMMENT_DETAIL_LIST)
        server.route("usercomment/app/detailV2", this::reviewThread);
        // MyReviewsFragment ("usercomment/app/myComment", param itemId) -> getMyCommentList
        server.route("usercomment/app/myComment", this::ownReviews);
        // CommentsRemoteDataSource.getEntireComments / getFavorComments / getOppositeComments:
        // newLoginConnection(UriUtils.connect(Constants.COMMENT_LIST_URL / GOOD_ / BAD_, appId)), param page
        server.route("comment/list/{}", request -> commentPage(request, 0));
        server.route("comment/list/good/{}", request -> commentPage(request, 1));
        server.route("comment/list/bad/{}", request -> commentPage(request, 2));
        // CommentEditFragment / ReviewItemView reply -> CoroutineRepository.addComment (API_COMMENT_ADD)
        server.route("usercomment/app/add", this::addReview);
        // ReviewItemView -> CoroutineRepository.handleCommentLike (API_COMMENT_LIKE)
        server.route("usercomment/app/commentlike", this::like);
        // ClosedBetaRegistrationHelper.validateCode -> getNativeResponse("featuredV5/checkInvitation")
        // -> registerClosedBeta (API_CLOSED_BETA_REGISTER)
        server.route("featuredV5/checkInvitation", this::checkInvitation);
    }

    static void putAppKeys(Map<String, Object> json, Catalogue.App app) {
        json.put("appId", String.valueOf(app.id));
        json.put("packageName", app.packageName);
        json.put("versionCode", String.valueOf(app.versionCode));
        json.put("versionName", app.versionName);
    }

    /** RatingsAndReviewsData: the star counts of the app's reviews. */
    static Map<String, Object> ratingCard(Catalogue catalogue, Catalogue.App app) {
        int[] counts = catalogue.scoreCounts(app);
        int total = 0;
        int sum = 0;
        for (int score = 1; score <= 5; score++) {
            total += counts[score];
            sum += score * counts[score];
        }
        return Shapes.card("ratingsAndReviews", Json.object(
                "title", "Ratings and reviews",
                "showMore", total > 0,
                "point1Count", counts[1], "point2Count", counts[2], "point3Count", counts[3],
                "point4Count", counts[4], "point5Count", counts[5],
                "totalCount", total,
                "score", total == 0 ? app.rating : Math.round(sum * 10.0 / total) / 10.0));
    }

    /** ReviewContent: the text of a review or reply as ReviewItemView and ReviewDetailItemView show it. */
    static Map<String, Object> reviewContent(Catalogue.Review review) {
        return Json.object(
                "id", review.id,
                "userName", review.userName,
                "toUserName", review.toUserName,
                "content", review.content,
                "score", review.mainId == 0 ? review.score : null,
                "likeCount", review.likeCount,
                "curUserLike", false,
                "subCommentCount", review.replyCount,
                "updateTime", review.time,
                "updateTimeStr", DATE.format(Instant.ofEpochMilli(review.time)),
                "versionName", review.versionName,
                "versionCode", review.versionCode);
    }

    /** ReviewInfo of one review: the review under "main", its first two replies under "elementList". */
    static Map<String, Object> reviewCard(Catalogue catalogue, String base, Catalogue.App app, Catalogue.Review review) {
        return reviewCard(catalogue, base, app, review, "comment", null);
    }

    /** The same as a card of the given type ("myComment": the account's own review) and title. */
    static Map<String, Object> reviewCard(Catalogue catalogue, String base, Catalogue.App app, Catalogue.Review review,
                                          String type, String title) {
        List<Object> replies = new ArrayList<>();
        for (Catalogue.Review reply : Catalogue.page(catalogue.replies(app, review.id), 0, 2)) {
            replies.add(reviewContent(reply));
        }
        return Shapes.card(type, Json.object(
                "title", title,
                "host", Shapes.imageHost(base),
                "thumbnail", Shapes.imageHost(base),
                "mainCommentId", review.id,
                "main", reviewContent(review),
                "elementList", replies));
    }

    /** DetailTabAppInfo: the screenshots (type 0) and the brief of the detail tab. */
    static Map<String, Object> appInfoCard(String base, Catalogue.App app) {
        List<Object> media = new ArrayList<>();
        if (app.detailVideo) {
            // a video (type 1) before the screenshots, its cover the first screenshot
            String cover = Shapes.screenshots(base, app).get(0);
            media.add(Json.object("screenshot", cover, "type", 1, "orientation", 0,
                    "appVideoInfoWithCover", Json.object("videoUrl", AppPagesHandlers.videoUrl(base, app),
                            "showVideo", true, "coverUrl", cover)));
        }
        for (String url : Shapes.screenshots(base, app)) {
            media.add(Json.object("screenshot", url, "type", 0, "orientation", 0));
        }
        return Shapes.card("detailTabAppInfo", Json.object(
                "thumbnail", Shapes.imageHost(base),
                "host", Shapes.imageHost(base),
                "detailVideoAndScreenshotList", media,
                "detailTabBriefShow", Json.object(
                        "id", app.id,
                        "displayName", app.displayName,
                        "briefShow", app.brief,
                        "introduction", app.description,
                        "publisherName", app.publisher,
                        "changeLog", app.changeLog,
                        "updateTime", app.updateTime,
                        "versionName", app.versionName)));
    }

    /**
     * Tab urls are pages on the store's web host: PagerTabsInfo.getUrl drops a url whose host the
     * app does not trust, and a native tab with no url builds no view (the tag names its API).
     */
    private List<Object> tabs(Catalogue.App app) {
        String web = "https://app.market.vendor.example/apm/";
        List<Object> tabs = new ArrayList<>();
        tabs.add(Json.object("tag", "native_market_detail", "title", "Details",
                "url", web + "app/detailtab/" + app.id, "preloadTime", 0));
        tabs.add(Json.object("tag", "native_market_comment", "title", "Reviews",
                "url", web + "usercomment/app/listV2", "preloadTime", 0));
        tabs.add(Json.object("tag", "native_market_recommend", "title", "Related",
                "url", web + "app/recommendtab/" + app.id, "preloadTime", 0));
        return tabs;
    }

    /**
     * AppDetailV3 (and AppDetail for "app/id"): {"appInfo", "tabs", "host", "thumbnail",
     * "success"}; AppDetailV3 also reads "detailTabList", the detail tab's first cards, which
     * AppDetailFragmentV3 hands to DetailDetailFragment and DetailDirectFragment shows.
     */
    private Object basicInfo(StoreServer.Request request) {
        Catalogue.App app = catalogue.find(request.parts.get(0), request.param("packageName"));
        if (app == null) {
            // A package the store does not list: the basic info answers without "appInfo"
            // (OnePixel2DetailActivity then leaves for the not-found page).
            return request.path.startsWith("app/id/") ? null : Json.object(
                    "host", Shapes.imageHost(request.base),
                    "thumbnail", Shapes.imageHost(request.base),
                    "success", true);
        }
        List<Object> detailTabList = new ArrayList<>();
        detailTabList.add(appInfoCard(request.base, app));
        // AppInfoV2.grantCode: granted, the V2 detail page downloads the app at once, as a
        // registered caller's link asks with startDownload
        Map<String, Object> appInfo = Shapes.app(request.base, app);
        appInfo.put("grantCode", "true".equals(request.param("startDownload")) ? CallerHandlers.downloadGrant(catalogue, request) : 0);
        putFavourite(request, appInfo, app);
        return Json.object(
                "appInfo", appInfo,
                "tabs", tabs(app),
                "detailTabList", request.path.startsWith("app/id/") ? null : detailTabList,
                "dmGrantResult", CallerHandlers.dmGrant(catalogue, request),
                "host", Shapes.imageHost(request.base),
                "thumbnail", Shapes.imageHost(request.base),
                "success", true);
    }

    /**
     * {"app": {...}, "host", "thumbnail"} as DataParser.getAppDetail reads it, with the related
     * and same-publisher lists that AppDetailViewModel reads from "app".
     */
    private Object appEnvelope(StoreServer.Request request) {
        Catalogue.App app = catalogue.find(request.param("appId"), request.param("packageName"));
        if (app == null) {
            return null;
        }
        Map<String, Object> json = Shapes.app(request.base, app);
        json.put("relateAppInfoList", Shapes.apps(request.base, Catalogue.page(catalogue.related(app), 0, 6)));
        List<Catalogue.App> samePublisher = catalogue.samePublisher(app);
        json.put("sameDevAppInfoList", Shapes.apps(request.base, Catalogue.page(samePublisher, 0, 6)));
        json.put("samDevAppHasMore", samePublisher.size() > 6);
        // AppInfo.permission, read by the native detail page's permission entries
        StringBuilder permissionIds = new StringBuilder();
        for (int id : app.permissionIds) {
            permissionIds.append(permissionIds.length() == 0 ? "" : ",").append(id);
        }
        json.put("permissionIds", permissionIds.toString());
        json.put("grantCode", CallerHandlers.downloadGrant(catalogue, request));
        putFavourite(request, json, app);
        return Json.object(
                "app", json,
                "host", Shapes.imageHost(request.base),
                "thumbnail", Shapes.imageHost(request.base));
    }

    /**
     * Whether the requesting account has stored app in its favourites, as the answer's parser reads
     * it: AppInfoV2 ("app/id") as "favorite", 1 stored and 2 not; AppInfoV3 and DataParser as
     * "isFavorite". Signed out, nothing.
     */
    private void putFavourite(StoreServer.Request request, Map<String, Object> json, Catalogue.App app) {
        String account = AccountHandlers.account(request);
        if (account.isEmpty()) {
            return;
        }
        boolean stored = catalogue.favourites(account).contains(app);
        if (request.path.startsWith("app/id/")) {
            json.put("favorite", stored ? 1 : 2);
        } else {
            json.put("isFavorite", stored);
        }
    }

    /** {"listApp", "hasMore", "vdnm"}: the publisher's other apps, paged by "page". */
    private Object samePublisher(StoreServer.Request request) {
        Catalogue.App app = catalogue.byId(request.param("appId"));
        if (app == null) {
            return null;
        }
        int page = request.intParam("page", 0);
        List<Catalogue.App> apps = catalogue.samePublisher(app);
        return Json.object(
                "listApp", Shapes.apps(request.base, Catalogue.page(apps, page, 10)),
                "hasMore", Catalogue.hasMore(apps, page, 10),
                "vdnm", app.publisher,
                "host", Shapes.imageHost(request.base),
                "thumbnail", Shapes.imageHost(request.base));
    }

    /**
     * {"type", "data": {"title", "listApp"}} as AppSuggestViewModel and DataParser.getRecommendGroup
     * read it: apps like the package's (without a package, the best-rated listed apps), without the
     * ids in "excludedIds".
     */
    private Object related(StoreServer.Request request) {
        Catalogue.App app = catalogue.byPackage(request.param("packageName"));
        if (app == null && !request.param("packageName").isEmpty()) {
            return null;
        }
        Set<String> excluded = new HashSet<>();
        Collections.addAll(excluded, request.param("excludedIds").split(","));
        List<Catalogue.App> apps = new ArrayList<>();
        for (Catalogue.App other : app == null ? Catalogue.byRating(catalogue.listed()) : catalogue.related(app)) {
            if (!excluded.contains(String.valueOf(other.id))) {
                apps.add(other);
            }
        }
        return Shapes.appsCard(request.base, "appSuggest", "People also install", Catalogue.page(apps, 0, 6));
    }

    /**
     * The first page (maxCommentId 0) opens with the rate card ("rateApp": RateAppData), the star
     * summary, the signed-in account's newest review of the app ("myComment", titled) and the
     * good/bad counts; then the reviews of the chosen level, newest first.
     * "recentMinCommentId" is the cursor that AppReviewsFragmentHelper sends back as maxCommentId.
     */
    private Object reviews(StoreServer.Request request) {
        Catalogue.App app = catalogue.find(request.param("itemId"), request.param("packageName"));
        if (app == null) {
            return null;
        }
        int level = request.intParam("commentLevel", 0);
        long maxId = request.longParam("maxCommentId", 0);
        int count = Math.max(1, Math.min(50, request.intParam("count", REVIEW_PAGE_SIZE)));
        List<Object> cards = new ArrayList<>();
        if (maxId <= 0) {
            // AppReviewsFragmentHelper.dealRateAppComponent takes the rate card only as the first
            // card; an app still open for pre-registration cannot be rated yet
            cards.add(Shapes.card("rateApp", Json.object("commentAble", !app.preRegister())));
            cards.add(ratingCard(catalogue, app));
            List<Catalogue.Review> own = catalogue.ownReviews(app, AccountHandlers.account(request));
            if (!own.isEmpty()) {
                cards.add(reviewCard(catalogue, request.base, app, own.get(0), "myComment", "My reviews"));
            }
            int[] counts = catalogue.scoreCounts(app);
            cards.add(Shapes.card("extension", Json.object(
                    "commentAble", true,
                    "goodCount", counts[4] + counts[5],
                    "badCount", counts[1] + counts[2],
                    "totalCount", counts[1] + counts[2] + counts[3] + counts[4] + counts[5])));
        }
        List<Catalogue.Review> all = catalogue.reviews(app, level, maxId);
        List<Catalogue.Review> slice = Catalogue.page(all, 0, count);
        for (Catalogue.Review review : slice) {
            cards.add(reviewCard(catalogue, request.base, app, review));
        }
        Map<String, Object> result = Shapes.feed(cards, all.size() > slice.size());
        putAppKeys(result, app);
        result.put("recentMinCommentId", slice.isEmpty() ? maxId : slice.get(slice.size() - 1).id);
        return result;
    }

    /**
     * The detail-direct page's reviews: the user's own rating (RateAppData), the star summary,
     * the newest "count" reviews and, when there are more, a "show all" card.
     */
    private Object directReviews(StoreServer.Request request) {
        Catalogue.App app = catalogue.byId(request.param("itemId"));
        if (app == null) {
            return null;
        }
        int count = Math.max(1, Math.min(50, request.intParam("count", REVIEW_PAGE_SIZE)));
        List<Catalogue.Review> own = catalogue.ownReviews(app, AccountHandlers.account(request));
        List<Object> cards = new ArrayList<>();
        cards.add(Shapes.card("rateApp", Json.object(
                "commentAble", true,
                "score", own.isEmpty() ? null : own.get(0).score,
                "content", own.isEmpty() ? null : own.get(0).content)));
        cards.add(ratingCard(catalogue, app));
        List<Catalogue.Review> all = catalogue.reviews(app, request.intParam("commentLevel", 0),
                request.longParam("maxCommentId", 0));
        for (Catalogue.Review review : Catalogue.page(all, 0, count)) {
            cards.add(reviewCard(catalogue, request.base, app, review));
        }
        if (all.size() > count) {
            cards.add(Shapes.card("showAllComments", Json.object("title", "All reviews")));
        }
        Map<String, Object> result = Shapes.feed(cards, false);
        putAppKeys(result, app);
        return result;
    }

    /**
     * One review with its replies as "detailComment" cards: the review itself (type 1), then
     * its replies, oldest first, REVIEW_PAGE_SIZE a page (type 2, or 3 for a reply to a reply).
     */
    private Object reviewThread(StoreServer.Request request) {
        Catalogue.App app = catalogue.byId(request.param("itemId"));
        if (app == null) {
            return null;
        }
        Catalogue.Review main = catalogue.review(app, request.longParam("commentId", 0));
        if (main == null || main.mainId != 0) {
            return null;
        }
        int page = request.intParam("page", 0);
        List<Object> cards = new ArrayList<>();
        if (page == 0) {
            cards.add(threadCard(request.base, main, 1));
        }
        List<Catalogue.Review> replies = catalogue.replies(app, main.id);
        for (Catalogue.Review reply : Catalogue.page(replies, page, REVIEW_PAGE_SIZE)) {
            cards.add(threadCard(request.base, reply, reply.toUserName == null ? 2 : 3));
        }
        Map<String, Object> result = Shapes.feed(cards, Catalogue.hasMore(replies, page, REVIEW_PAGE_SIZE));
        putAppKeys(result, app);
        return result;
    }

    private static Map<String, Object> threadCard(String base, Catalogue.Review review, int type) {
        return Shapes.card("detailComment", Json.object(
                "host", Shapes.imageHost(base),
                "thumbnail", Shapes.imageHost(base),
                "type", type,
                "mainCommentId", review.mainId != 0 ? review.mainId : review.id,
                "main", reviewContent(review)));
    }

    /** The reviews the signed-in account wrote for the app, as untitled "myComment" cards. */
    private Object ownReviews(StoreServer.Request request) {
        Catalogue.App app = catalogue.byId(request.param("itemId"));
        if (app == null) {
            return null;
        }
        int page = request.intParam("page", 0);
        List<Catalogue.Review> own = catalogue.ownReviews(app, AccountHandlers.account(request));
        List<Object> cards = new ArrayList<>();
        for (Catalogue.Review review : Catalogue.page(own, page, REVIEW_PAGE_SIZE)) {
            cards.add(reviewCard(catalogue, request.base, app, review, "myComment", null));
        }
        Map<String, Object> result = Shapes.feed(cards, Catalogue.hasMore(own, page, REVIEW_PAGE_SIZE));
        putAppKeys(result, app);
        return result;
    }

    /**
     * AppCommentsDTO (Gson): the star summary and one page of all (level 0), good (1) or bad (2)
     * reviews, newest first.
     */
    private Object commentPage(StoreServer.Request request, int level) {
        Catalogue.App app = catalogue.byId(request.parts.get(0));
        if (app == null) {
            return null;
        }
        int page = request.intParam("page", 0);
        int[] counts = catalogue.scoreCounts(app);
        int total = 0;
        int sum = 0;
        for (int score = 1; score <= 5; score++) {
            total += counts[score];
            sum += score * counts[score];
        }
        List<Catalogue.Review> all = catalogue.reviews(app, level, 0);
        List<Object> comments = new ArrayList<>();
        for (Catalogue.Review review : Catalogue.page(all, page, COMMENT_PAGE_SIZE)) {
            comments.add(Json.object(
                    "commentId", review.id,
                    "commentValue", review.content,
                    "nickname", review.userName,
                    "pointValue", review.score,
                    "productId", String.valueOf(app.id),
                    "updateTime", review.time,
                    "versionName", review.versionName));
        }
        return Json.object(
                "comments", comments,
                "commentCount", all.size(),
                "pointCount", total,
                "displayName", app.displayName,
                "versionName", app.versionName,
                "hasMore", Catalogue.hasMore(all, page, COMMENT_PAGE_SIZE),
                "point1Count", counts[1], "point2Count", counts[2], "point3Count", counts[3],
                "point4Count", counts[4], "point5Count", counts[5],
                "score", total == 0 ? app.rating : Math.round(sum * 10.0 / total) / 10.0,
                "hasBoughtApp", false);
    }

    /** Stores a review, or a reply when "mainCommentId" names a review of the same app. */
    private Object addReview(StoreServer.Request request) {
        Catalogue.App app = catalogue.byId(request.param("itemId"));
        if (app == null) {
            return null;
        }
        String text = request.param("comment").trim();
        long mainId = request.longParam("mainCommentId", 0);
        int score = request.intParam("score", 0);
        if (text.isEmpty() || (mainId == 0 && (score < 1 || score > 5))) {
            return badRequest("a review needs text and a score from 1 to 5");
        }
        Catalogue.Review review = catalogue.addReview(app, AccountHandlers.account(request), mainId,
                request.longParam("toItemId", 0), request.cookie("cUserId"), mainId == 0 ? score : 0, text,
                request.param("versionName").isEmpty() ? app.versionName : request.param("versionName"),
                request.intParam("versionCode", app.versionCode));
        if (review == null) {
            return badRequest("no review " + mainId + " for this app");
        }
        return Json.object("code", 0, "msg", "ok", "commentId", review.id);
    }

    /** likeType 1 adds a like, -1 takes one back. */
    private Object like(StoreServer.Request request) {
        Catalogue.App app = catalogue.byId(request.param("itemId"));
        if (app == null) {
            return null;
        }
        int likeType = request.intParam("likeType", 0);
        if (likeType != 1 && likeType != -1) {
            return badRequest("likeType must be 1 or -1");
        }
        Catalogue.Review review = catalogue.like(app, request.longParam("subItemId", 0), likeType);
        if (review == null) {
            return null;
        }
        return Json.object("code", 0, "msg", "ok", "likeCount", review.likeCount);
    }

    /**
     * The closed-beta check stays in force: this stand-in holds no invitation codes, so every
     * code is refused.
     */
    private Object checkInvitation(StoreServer.Request request) {
        String code = request.param("invitationCode").trim();
        return Json.object("code", -1, "msg",
                code.isEmpty() ? "Please enter an invitation code." : "This invitation code is not valid.");
    }

    private static StoreServer.Reply badRequest(String message) {
        return new StoreServer.Reply(400, "application/json; charset=utf-8",
                Json.write(Json.object("code", -1, "msg", message)).getBytes(StandardCharsets.UTF_8));
    }
}
