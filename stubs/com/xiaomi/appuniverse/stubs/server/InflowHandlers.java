/*
 * Stand-in part: the immersive pages of the stand-in for the store's server (see StoreServer). The
 * catalogue's app clips ("feedVideos") make the home feed's video card and the video inflow pages
 * (hot list, top list, album) and a series' episode picker; the short dramas ("playlet") make the
 * short-drama tab, a drama's episode picker and its inflow page; "not interested" on a clip is
 * accepted; the collection recommendation page lists the other collections. Clips are served as
 * the placeholder clip the app ships (res/raw/guide_video.mp4, or the file that the system property
 * appuniverse.store.clip names).
 */
package com.xiaomi.appuniverse.stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class InflowHandlers {

    private static final int PAGE_SIZE = 8;

    /** One clip of an app: its number among the app's clips (from 1) and its title. */
    static final class Clip {
        final Catalogue.App app;
        final int number;
        final String title;

        Clip(Catalogue.App app, int number, String title) {
            this.app = app;
            this.number = number;
            this.title = title;
        }

        String id() {
            return app.id + "-" + number;
        }

        String url(String base) {
            return base + "/video/" + app.packageName + "_" + number + ".mp4";
        }
    }

    private final Catalogue catalogue;

    InflowHandlers(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    void register(StoreServer server) {
        // BaseNativeInflowFragment.getPageRequestApi by VideoInflowActivity's "videoInflowType":
        // 2 from a video card's hot entry (VideoFeedNormal), param id
        server.route("featuredV5/hotlist", request -> inflow(request, startingWith(hotClips(catalogue), request.param("id"))));
        // 0 from a news-rank item (TodayNewsRankItemBinder), param id and position
        server.route("featuredV5/toplist", request -> inflow(request, hotClips(catalogue)));
        // 1 from a video set (VideoCollectionBinder): params id, albumType, packageName, appId
        server.route("featuredV5/albumSet", request -> album(request, "videoFeedAlbum"));
        // 3 from a short-drama set (SingleShortPlayBinder -> NativeShortPlayInflowFragment), param playletName
        server.route("featuredV5/playletVideoAlbumSet", request -> playlet(request, "playletVideoFeed"));
        // the episode pickers (BottomDialogFragment): VideoSetDialogFragment from a video card's
        // collection button (VideoFeedNormal), params as albumSet; ShortPlaySetDialogFragment from
        // a short drama's (PlayletFeedNormal), param playletName
        server.route("featuredV5/videoAlbum", request -> album(request, "videoSet"));
        server.route("featuredV5/playletVideoAlbum", request -> playlet(request, "singlePlayletSet"));
        // "native_market_playlet" -> ShortPlayTabFragment (NativeInTabFragmentInfoManager), param page
        server.route("featuredV5/playletVideo", this::playletTab);
        // FeedbackManager.reportFeedback, the feedback dialog of a long-pressed video card:
        // params type, videoId, packageName, subCategory
        server.route("featuredV5/videoFeedback", this::videoFeedback);
        // the clips the video items name (Clip.url and the playlet episodes)
        server.route("video/{}", this::clip);
        // AppAssembleRecommendFragment (a collection opened from the collections tab):
        // params mainContentId, and lastContentId for the next page
        server.route("app/assembleRecommend", this::assembleRecommend);
    }

    /** The collections after the one opened (or after lastContentId), in the collections tab's order. */
    private Object assembleRecommend(StoreServer.Request request) {
        String after = request.param("lastContentId").isEmpty() ? request.param("mainContentId") : request.param("lastContentId");
        List<Catalogue.App> rest = new ArrayList<>();
        boolean found = false;
        for (Catalogue.App app : Catalogue.byUpdateTime(catalogue.listed())) {
            if (found) {
                rest.add(app);
            }
            found |= ("assemble-" + app.id).equals(after);
        }
        if (!found) {
            return null;
        }
        int size = Math.max(1, Math.min(50, request.intParam("pageSize", PAGE_SIZE)));
        List<Object> cards = new ArrayList<>();
        for (Catalogue.App app : Catalogue.page(rest, 0, size)) {
            List<Object> listApp = new ArrayList<>();
            listApp.add(FeedHandlers.assembleApp(request.base, app));
            cards.add(Shapes.card("appAssembleRecommendNet", Json.object("listApp", listApp)));
        }
        return Shapes.feed(cards, rest.size() > size);
    }

    /** Every app clip, the most downloaded app's first; its place is its "hot" rank. */
    static List<Clip> hotClips(Catalogue catalogue) {
        List<Clip> clips = new ArrayList<>();
        for (Catalogue.App app : Catalogue.byDownloads(catalogue.listed())) {
            for (int i = 0; i < app.feedVideos.size(); i++) {
                clips.add(new Clip(app, i + 1, app.feedVideos.get(i)));
            }
        }
        return clips;
    }

    /** The app with its clip under "videoInfo" (VideoFeedInfo), as video cards read an item. */
    static Map<String, Object> videoItem(String base, Clip clip, int hotRank) {
        Map<String, Object> item = Shapes.app(base, clip.app);
        item.put("videoInfo", Json.object(
                "id", clip.id(),
                "videoUrl", clip.url(base),
                "image", Shapes.screenshots(base, clip.app).get(0),
                "title", clip.title,
                "description", clip.app.brief,
                "hotInfo", "Hot #" + (hotRank + 1),
                "albumType", clip.app.albumType,
                "showType", 1,
                "showBottomStyle", true));
        return item;
    }

    /** A card of video items: "videoFeedNormal" in feeds, "videoFeedAlbum" on inflow pages. */
    static Map<String, Object> videoCard(String base, String type, List<Clip> clips, List<Clip> hot) {
        List<Object> items = new ArrayList<>();
        for (Clip clip : clips) {
            items.add(videoItem(base, clip, indexOf(hot, clip)));
        }
        return Shapes.card(type, Json.object("host", Shapes.imageHost(base), "listApp", items));
    }

    private static int indexOf(List<Clip> clips, Clip clip) {
        for (int i = 0; i < clips.size(); i++) {
            if (clips.get(i).id().equals(clip.id())) {
                return i;
            }
        }
        return -1;
    }

    /** The clips with the one of that id moved to the front; null when no clip has that id. */
    private static List<Clip> startingWith(List<Clip> clips, String id) {
        List<Clip> result = new ArrayList<>();
        for (Clip clip : clips) {
            if (clip.id().equals(id)) {
                result.add(clip);
            }
        }
        if (result.isEmpty()) {
            return null;
        }
        for (Clip clip : clips) {
            if (!result.contains(clip)) {
                result.add(clip);
            }
        }
        return result;
    }

    private Object inflow(StoreServer.Request request, List<Clip> clips) {
        return inflow(request, clips, "videoFeedAlbum");
    }

    private Object inflow(StoreServer.Request request, List<Clip> clips, String type) {
        if (clips == null) {
            return null;
        }
        int page = request.intParam("page", 0);
        int size = Math.max(1, Math.min(50, request.intParam("pageSize", PAGE_SIZE)));
        List<Object> cards = new ArrayList<>();
        List<Clip> slice = Catalogue.page(clips, page, size);
        if (!slice.isEmpty()) {
            cards.add(videoCard(request.base, type, slice, hotClips(catalogue)));
        }
        return Shapes.feed(cards, Catalogue.hasMore(clips, page, size));
    }

    /** albumType 2 is the new games' collection (games, newest first); else the named app's clips. */
    private Object album(StoreServer.Request request, String type) {
        List<Clip> clips = new ArrayList<>();
        if (request.intParam("albumType", 0) == 2) {
            for (Catalogue.App game : Catalogue.byUpdateTime(catalogue.listed(true))) {
                for (int i = 0; i < game.feedVideos.size(); i++) {
                    clips.add(new Clip(game, i + 1, game.feedVideos.get(i)));
                }
            }
        } else {
            Catalogue.App app = catalogue.find(request.param("appId"), request.param("packageName"));
            if (app == null) {
                return null;
            }
            for (int i = 0; i < app.feedVideos.size(); i++) {
                clips.add(new Clip(app, i + 1, app.feedVideos.get(i)));
            }
        }
        return clips.isEmpty() ? null : inflow(request, clips, type);
    }

    /** The episodes of the named short drama in order, in one card of that type. */
    private Object playlet(StoreServer.Request request, String type) {
        for (Catalogue.App app : catalogue.listed()) {
            if (app.playletName == null || !app.playletName.equals(request.param("playletName"))) {
                continue;
            }
            List<Object> items = new ArrayList<>();
            for (int i = 1; i <= app.playletEpisodes.size(); i++) {
                items.add(episode(request.base, app, i));
            }
            List<Object> cards = new ArrayList<>();
            cards.add(Shapes.card(type, Json.object("host", Shapes.imageHost(request.base), "listApp", items)));
            return Shapes.feed(request.intParam("page", 0) == 0 ? cards : new ArrayList<>(), false);
        }
        return null;
    }

    /** The short-drama tab: each drama of the catalogue by its first episode, most downloaded app's first. */
    private Object playletTab(StoreServer.Request request) {
        List<Catalogue.App> dramas = new ArrayList<>();
        for (Catalogue.App app : Catalogue.byDownloads(catalogue.listed())) {
            if (app.playletName != null) {
                dramas.add(app);
            }
        }
        int page = request.intParam("page", 0);
        int size = Math.max(1, Math.min(50, request.intParam("pageSize", PAGE_SIZE)));
        List<Object> items = new ArrayList<>();
        for (Catalogue.App app : Catalogue.page(dramas, page, size)) {
            items.add(episode(request.base, app, 1));
        }
        List<Object> cards = new ArrayList<>();
        if (!items.isEmpty()) {
            cards.add(Shapes.card("playletVideoFeed", Json.object("host", Shapes.imageHost(request.base), "listApp", items)));
        }
        return Shapes.feed(cards, Catalogue.hasMore(dramas, page, size));
    }

    /**
     * The app with episode number (from 1) of its short drama under "playletInfo" (PlayletFeedInfo);
     * a drama of several episodes is a collection (albumType 1, PlayletFeedNormal.MULTIPLE_VIDEO).
     */
    private static Map<String, Object> episode(String base, Catalogue.App app, int number) {
        int count = app.playletEpisodes.size();
        Map<String, Object> item = Shapes.app(base, app);
        item.put("playletInfo", Json.object(
                "id", "playlet-" + app.id + "-" + number,
                "minaAppName", app.displayName,
                "minaAppPackageName", app.packageName,
                "playletName", app.playletName,
                "videoUrl", base + "/video/" + app.packageName + "_playlet_" + number + ".mp4",
                "image", Shapes.screenshots(base, app).get(0),
                "videoNumber", number,
                "playletAbstract", app.playletEpisodes.get(number - 1),
                "isLastVideoNumber", number == count,
                "isPlayletFinish", true,
                "albumType", count > 1 ? 1 : 0,
                "latestNumber", count));
        return item;
    }

    /** "Not interested" and the other reasons of the dialog (type 1 to 6) on a clip the catalogue holds. */
    private Object videoFeedback(StoreServer.Request request) {
        int type = request.intParam("type", 0);
        for (Clip clip : hotClips(catalogue)) {
            if (clip.id().equals(request.param("videoId")) && type >= 1 && type <= 6) {
                return Json.object("code", 0, "msg", "feedback " + type + " on " + clip.id());
            }
        }
        return null;
    }

    /** "PACKAGE_N.mp4" or "PACKAGE_playlet_N.mp4" of a clip the catalogue holds. */
    private Object clip(StoreServer.Request request) throws IOException {
        String name = request.parts.get(0);
        int split = name.lastIndexOf('_');
        if (!name.endsWith(".mp4") || split < 0) {
            return null;
        }
        int number;
        try {
            number = Integer.parseInt(name.substring(split + 1, name.length() - 4));
        } catch (NumberFormatException e) {
            return null;
        }
        String packageName = name.substring(0, split);
        boolean playlet = packageName.endsWith("_playlet");
        Catalogue.App app = catalogue.byPackage(playlet ? packageName.substring(0, packageName.length() - 8) : packageName);
        int clips = app == null ? 0 : playlet ? app.playletEpisodes.size() : app.feedVideos.size();
        if (number < 1 || number > clips) {
            return null;
        }
        File file = new File(System.getProperty("appuniverse.store.clip", "src/main/res/raw/guide_video.mp4"));
        return new StoreServer.Reply(200, "video/mp4", Files.readAllBytes(file.toPath()));
    }
}
