/*
 * Stand-in part: app detail, related apps, reviews and the closed-beta invitation check of the
 * stand-in for the store's server (see StoreServer). Detail looks the app up by id or package;
 * reviews are kept in memory; no invitation code is ever accepted.
 */
package com.xiaomi.appuniverse.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DetailHandlers {

    private static final int REVIEW_PAGE_SIZE = 20;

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
        // RelatedAppsViewModel -> getRecommendRelatedAppsV1 (API_RECOMMEND_RELATED_APPS_V1)
        server.route("recommend/relatedapps", this::related);
        // AppReviewsFragment / DetailCommentFragment ("usercomment/app/listV2") -> getCommentList
        server.route("usercomment/app/listV2", this::reviews);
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

    /** ReviewInfo with its ReviewContent under "main". */
    static Map<String, Object> reviewCard(String base, Catalogue.App app, Catalogue.Review review) {
        return Shapes.card("comment", Json.object(
                "host", Shapes.imageHost(base),
                "thumbnail", Shapes.imageHost(base),
                "mainCommentId", review.mainId != 0 ? review.mainId : review.id,
                "showMore", review.replyCount > 0,
                "main", Json.object(
                        "id", review.id,
                        "userName", review.userName,
                        "content", review.content,
                        "score", review.score,
                        "likeCount", review.likeCount,
                        "curUserLike", false,
                        "subCommentCount", review.replyCount,
                        "updateTime", review.time,
                        "versionName", review.versionName,
                        "versionCode", review.versionCode,
                        "appId", String.valueOf(app.id))));
    }

    private List<Object> tabs(Catalogue.App app) {
        List<Object> tabs = new ArrayList<>();
        tabs.add(Json.object("tag", "native_market_detail", "title", "Details",
                "url", "app/detailtab/" + app.id, "preloadTime", 0));
        tabs.add(Json.object("tag", "native_market_comment", "title", "Reviews",
                "url", "usercomment/app/listV2", "preloadTime", 0));
        tabs.add(Json.object("tag", "native_market_recommend", "title", "Related",
                "url", "app/recommendtab/" + app.id, "preloadTime", 0));
        return tabs;
    }

    /** AppDetailV3 (and AppDetail for "app/id"): {"appInfo", "tabs", "host", "thumbnail", "success"}. */
    private Object basicInfo(StoreServer.Request request) {
        Catalogue.App app = catalogue.find(request.parts.get(0), request.param("packageName"));
        if (app == null) {
            return null;
        }
        return Json.object(
                "appInfo", Shapes.app(request.base, app),
                "tabs", tabs(app),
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
        return Json.object(
                "app", json,
                "host", Shapes.imageHost(request.base),
                "thumbnail", Shapes.imageHost(request.base));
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
     * read it: apps like the package's, without the ids in "excludedIds".
     */
    private Object related(StoreServer.Request request) {
        Catalogue.App app = catalogue.byPackage(request.param("packageName"));
        if (app == null) {
            return null;
        }
        Set<String> excluded = new HashSet<>();
        Collections.addAll(excluded, request.param("excludedIds").split(","));
        List<Catalogue.App> apps = new ArrayList<>();
        for (Catalogue.App other : catalogue.related(app)) {
            if (!excluded.contains(String.valueOf(other.id))) {
                apps.add(other);
            }
        }
        return Shapes.appsCard(request.base, "appSuggest", "People also install", Catalogue.page(apps, 0, 6));
    }

    /**
     * The first page (maxCommentId 0) opens with the star summary and the good/bad counts; then
     * the reviews of the chosen level, newest first. "recentMinCommentId" is the cursor that
     * AppReviewsFragmentHelper sends back as maxCommentId.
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
            cards.add(ratingCard(catalogue, app));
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
            cards.add(reviewCard(request.base, app, review));
        }
        Map<String, Object> result = Shapes.feed(cards, all.size() > slice.size());
        putAppKeys(result, app);
        result.put("recentMinCommentId", slice.isEmpty() ? maxId : slice.get(slice.size() - 1).id);
        return result;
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
        Catalogue.Review review = catalogue.addReview(app, mainId, "You", mainId == 0 ? score : 0, text,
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
