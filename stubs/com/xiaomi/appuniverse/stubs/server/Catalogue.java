/*
 * Stand-in part: the catalogue of the stand-in for the store's server (see StoreServer). It holds
 * the apps, games and reviews read from catalogue.json and answers the queries the handlers make.
 */
package com.xiaomi.appuniverse.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class Catalogue {

    /** Level-1 category id that marks a game. */
    static final int GAMES_CATEGORY = 15;

    static final class Category {
        final int id;
        final String name;
        final int parent;

        Category(int id, String name, int parent) {
            this.id = id;
            this.name = name;
            this.parent = parent;
        }
    }

    static final class Review {
        final long id;
        final long mainId;
        final String userName;
        final int score;
        final String content;
        final long time;
        final String versionName;
        final int versionCode;
        int likeCount;
        int replyCount;
        /** The signed-in account that wrote it through usercomment/app/add, or "". */
        String account = "";
        /** For a reply to another reply: the name of the one answered. */
        String toUserName;

        Review(long id, long mainId, String userName, int score, String content, long time,
               String versionName, int versionCode, int likeCount) {
            this.id = id;
            this.mainId = mainId;
            this.userName = userName;
            this.score = score;
            this.content = content;
            this.time = time;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.likeCount = likeCount;
        }
    }

    static final class App {
        long id;
        String packageName;
        String displayName;
        int versionCode;
        String versionName;
        Category category;
        /** The top-level category: Games for a game, else the category itself. */
        Category level1;
        boolean listed;
        String publisher;
        long apkSize;
        double rating;
        long downloads;
        long updateTime;
        String brief;
        String description;
        String changeLog;
        List<String> tags;
        /** Catalogue-wide ids of tags, in the same order. */
        final List<Integer> tagIds = new ArrayList<>();
        int screenshots;
        /** The store offers a 64-bit build of it. */
        boolean support64;
        /** A pre-register game's release day (its "release"), or 0 for an app out already. */
        long releaseTime;
        /** Pre-registered through subscribe/add, kept in memory only. */
        volatile boolean subscribed;
        /** Copy-on-write, so feeds can read it while a review is being added. */
        final List<Review> reviews = new CopyOnWriteArrayList<>();
        /** The third-party market ("markets") that holds the app, or null for the store's own. */
        String market;
        /** Ids of the app's permissions ("permissions" of the catalogue). */
        final List<Integer> permissionIds = new ArrayList<>();
        /** The detail page shows a video (served as the app's placeholder clip). */
        boolean detailVideo;
        /** Titles of the app's video clips ("feedVideos"), numbered from 1. */
        final List<String> feedVideos = new ArrayList<>();
        /** What the clips form ("albumType" of VideoFeedInfo): 1 a series of the app, 2 new games', 0 none. */
        int albumType;
        /** The short drama the app shows ("playlet": name and episode titles), or null. */
        String playletName;
        final List<String> playletEpisodes = new ArrayList<>();
        /** The prompt to open the app after its download ("popupAfterDownload"), or null. */
        Map<?, ?> popupAfterDownload;
        /** A game played in the cloud, through the cloud-game plugin ("cloudGame"). */
        boolean cloudGame;

        boolean isGame() {
            return category.parent == GAMES_CATEGORY;
        }

        /** Reviews with a score; replies have none. */
        int ratingCount() {
            int count = 0;
            for (Review review : reviews) {
                if (review.mainId == 0) {
                    count++;
                }
            }
            return count;
        }

        String apkName() {
            return packageName + "-" + versionCode + ".apk";
        }

        /** Open for pre-registration: a release day the store's day has not reached. */
        boolean preRegister() {
            return releaseTime > today();
        }

        /** AppInfo.AppSubscribeState: 1 can pre-register, 2 pre-registered, 0 out (no pre-register). */
        int subscribeState() {
            return preRegister() ? (subscribed ? 2 : 1) : 0;
        }
    }

    final String selfPackage;
    final int webResourceVersion;
    /** The "Today" topics and the privacy policy, as catalogue.json holds them (read by PageHandlers). */
    final List<Map<?, ?>> topics = new ArrayList<>();
    final Map<?, ?> privacy;
    /** The uninstall reminder: weekday (1 Monday .. 7 Sunday), time (HHmm), title, content. */
    final Map<?, ?> uninstallPush;
    /** Operated home items: packageName, title, begin and end day. */
    final List<?> homeVideos;
    /** The install guard: cacheHours, callers (packageName, allowAll, whiteList, blackList). */
    final Map<?, ?> installGuard;
    /** The client config of the web-resource answer: its versionCode and the ClientConfig keys it sets. */
    final Map<?, ?> clientConfig;
    /** The first-run pages to offer: {"key", "description"} (intl-provision-first, intl-dynamic-first). */
    final List<?> provision;
    final List<Category> categories = new ArrayList<>();
    /** Third-party markets: {"type", "name"}. */
    final List<?> markets;
    /** Permissions: {"id", "name", "summary", "description", "category", "sensitive"}. */
    final List<?> permissions;
    /**
     * Apps registered for direct mail (detail cards that another app opens), by client id: for each,
     * the packages whose detail its links should open preloaded, with the detail style to use.
     */
    final Map<String, Map<?, ?>> directMailClients = new LinkedHashMap<>();
    /** The float card's default times (ms), its tap target and its switch, as the cloud config carries them. */
    final Map<?, ?> floatCard;
    /** The direct-mail clients with float card times of their own: clientId, floatCardDisplayTime(WhenFinish) in ms. */
    final List<Map<?, ?>> floatCardTimes = new ArrayList<>();
    /** Every tag once, in the order met; a tag's id is its index plus one. */
    private final List<String> tags = new ArrayList<>();
    private final List<App> apps = new ArrayList<>();
    private final File apkDir;
    private long nextReviewId;

    private Catalogue(Map<String, Object> root, File apkDir) {
        this.apkDir = apkDir;
        selfPackage = (String) root.get("selfPackage");
        webResourceVersion = number(root.get("webResourceVersion")).intValue();
        for (Object topic : (List<?>) root.get("topics")) {
            topics.add((Map<?, ?>) topic);
        }
        privacy = (Map<?, ?>) root.get("privacy");
        uninstallPush = (Map<?, ?>) root.get("uninstallPush");
        homeVideos = (List<?>) root.get("homeVideos");
        installGuard = (Map<?, ?>) root.get("installGuard");
        floatCard = (Map<?, ?>) root.get("floatCard");
        clientConfig = (Map<?, ?>) root.get("clientConfig");
        provision = (List<?>) root.getOrDefault("provision", Collections.emptyList());
        markets = (List<?>) root.getOrDefault("markets", Collections.emptyList());
        permissions = (List<?>) root.getOrDefault("permissions", Collections.emptyList());
        Map<Integer, Category> byId = new LinkedHashMap<>();
        for (Object item : (List<?>) root.get("categories")) {
            Map<?, ?> json = (Map<?, ?>) item;
            Object parent = json.get("parent");
            Category category = new Category(number(json.get("id")).intValue(), (String) json.get("name"),
                    parent == null ? 0 : number(parent).intValue());
            categories.add(category);
            byId.put(category.id, category);
        }
        for (Object item : (List<?>) root.get("apps")) {
            Map<?, ?> json = (Map<?, ?>) item;
            App app = new App();
            app.id = number(json.get("id")).longValue();
            app.packageName = (String) json.get("packageName");
            app.displayName = (String) json.get("displayName");
            app.versionCode = number(json.get("versionCode")).intValue();
            app.versionName = (String) json.get("versionName");
            app.category = byId.get(number(json.get("categoryId")).intValue());
            app.level1 = app.category.parent != 0 ? byId.get(app.category.parent) : app.category;
            app.listed = !Boolean.FALSE.equals(json.get("listed"));
            app.publisher = (String) json.get("publisher");
            app.apkSize = number(json.get("apkSize")).longValue();
            app.rating = number(json.get("rating")).doubleValue();
            app.downloads = number(json.get("downloads")).longValue();
            app.updateTime = day((String) json.get("updated"));
            app.brief = (String) json.get("brief");
            app.description = (String) json.get("description");
            app.changeLog = (String) json.get("changeLog");
            app.tags = new ArrayList<>();
            for (Object tag : (List<?>) json.get("tags")) {
                app.tags.add((String) tag);
                if (!tags.contains(tag)) {
                    tags.add((String) tag);
                }
                app.tagIds.add(tags.indexOf(tag) + 1);
            }
            app.screenshots = number(json.get("screenshots")).intValue();
            app.releaseTime = json.get("release") == null ? 0 : day((String) json.get("release"));
            app.market = (String) json.get("market");
            if (json.get("permissions") != null) {
                for (Object id : (List<?>) json.get("permissions")) {
                    app.permissionIds.add(number(id).intValue());
                }
            }
            app.detailVideo = Boolean.TRUE.equals(json.get("detailVideo"));
            app.support64 = Boolean.TRUE.equals(json.get("support64"));
            app.popupAfterDownload = (Map<?, ?>) json.get("popupAfterDownload");
            app.cloudGame = Boolean.TRUE.equals(json.get("cloudGame"));
            for (Object reviewItem : (List<?>) json.get("comments")) {
                Map<?, ?> review = (Map<?, ?>) reviewItem;
                long reviewId = number(review.get("id")).longValue();
                app.reviews.add(new Review(reviewId, 0, (String) review.get("user"),
                        number(review.get("score")).intValue(), (String) review.get("text"),
                        day((String) review.get("date")), app.versionName, app.versionCode,
                        number(review.get("likes")).intValue()));
                nextReviewId = Math.max(nextReviewId, reviewId + 1);
            }
            if (json.get("feedVideos") != null) {
                for (Object title : (List<?>) json.get("feedVideos")) {
                    app.feedVideos.add((String) title);
                }
            }
            app.albumType = json.get("albumType") == null ? 0 : number(json.get("albumType")).intValue();
            Map<?, ?> playlet = (Map<?, ?>) json.get("playlet");
            if (playlet != null) {
                app.playletName = (String) playlet.get("name");
                for (Object title : (List<?>) playlet.get("episodes")) {
                    app.playletEpisodes.add((String) title);
                }
            }
            apps.add(app);
        }
        for (Object item : (List<?>) root.get("directMailClients")) {
            Map<?, ?> json = (Map<?, ?>) item;
            directMailClients.put((String) json.get("clientId"), (Map<?, ?>) json.get("preload"));
            if (json.containsKey("floatCardDisplayTime")) {
                floatCardTimes.add(json);
            }
        }
    }

    /**
     * Reads the catalogue from the file that the system property appuniverse.store.catalogue
     * names, or else from catalogue.json next to this class.
     */
    static Catalogue load(File apkDir) throws IOException {
        String path = System.getProperty("appuniverse.store.catalogue");
        byte[] bytes;
        if (path != null && !path.isEmpty()) {
            bytes = Files.readAllBytes(new File(path).toPath());
        } else {
            try (InputStream in = Catalogue.class.getResourceAsStream("catalogue.json")) {
                if (in == null) {
                    throw new IOException("catalogue.json is not on the class path");
                }
                bytes = readAll(in);
            }
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> root = (Map<String, Object>) Json.parse(new String(bytes, StandardCharsets.UTF_8));
        return new Catalogue(root, apkDir);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static Number number(Object value) {
        return value instanceof Number ? (Number) value : Long.valueOf(String.valueOf(value).trim());
    }

    private static long day(String date) {
        return LocalDate.parse(date).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /** The store's day: the system property appuniverse.store.date (yyyy-MM-dd) when set, else now. */
    static long today() {
        String date = System.getProperty("appuniverse.store.date");
        return date == null || date.isEmpty() ? System.currentTimeMillis() : day(date);
    }

    List<App> all() {
        return Collections.unmodifiableList(apps);
    }

    /** Apps and games shown in feeds, ranks and search: everything but the store itself. */
    List<App> listed() {
        List<App> result = new ArrayList<>();
        for (App app : apps) {
            if (app.listed) {
                result.add(app);
            }
        }
        return result;
    }

    List<App> listed(boolean games) {
        List<App> result = new ArrayList<>();
        for (App app : listed()) {
            if (app.isGame() == games) {
                result.add(app);
            }
        }
        return result;
    }

    App self() {
        return byPackage(selfPackage);
    }

    App byId(String id) {
        if (id == null) {
            return null;
        }
        for (App app : apps) {
            if (String.valueOf(app.id).equals(id.trim())) {
                return app;
            }
        }
        return null;
    }

    App byPackage(String packageName) {
        if (packageName == null) {
            return null;
        }
        for (App app : apps) {
            if (app.packageName.equals(packageName.trim())) {
                return app;
            }
        }
        return null;
    }

    /** Looks the app up by id first; an empty, "0" or unknown id falls back to the package. */
    App find(String id, String packageName) {
        App app = byId(id);
        return app != null ? app : byPackage(packageName);
    }

    Category category(int id) {
        for (Category category : categories) {
            if (category.id == id) {
                return category;
            }
        }
        return null;
    }

    /** The category whose name is the given key, ignoring case. */
    Category categoryByName(String name) {
        for (Category category : categories) {
            if (category.name.equalsIgnoreCase(name.trim())) {
                return category;
            }
        }
        return null;
    }

    /** Listed apps of the category or of one below it. */
    List<App> inCategory(Category category) {
        List<App> result = new ArrayList<>();
        for (App app : listed()) {
            if (app.category == category || app.level1 == category) {
                result.add(app);
            }
        }
        return result;
    }

    /** The tag with that catalogue-wide id, or null. */
    String tagName(int tagId) {
        return tagId >= 1 && tagId <= tags.size() ? tags.get(tagId - 1) : null;
    }

    List<Category> gameCategories() {
        List<Category> result = new ArrayList<>();
        for (Category category : categories) {
            if (category.parent == GAMES_CATEGORY) {
                result.add(category);
            }
        }
        return result;
    }

    /**
     * Apps whose name, brief, publisher, category or tags hold the keyword, ignoring case. A name
     * that starts with the keyword ranks first, then any other name match, then the rest; each
     * group by downloads.
     */
    List<App> search(String keyword) {
        return search(listed(), keyword);
    }

    /** The same search among the given apps, e.g. a third-party market's (inMarket). */
    List<App> search(List<App> among, String keyword) {
        String word = lower(keyword).trim();
        List<App> result = new ArrayList<>();
        if (word.isEmpty()) {
            return result;
        }
        for (App app : among) {
            if (matchRank(app, word) < 3) {
                result.add(app);
            }
        }
        result.sort(Comparator.comparingInt((App app) -> matchRank(app, word))
                .thenComparing(Comparator.comparingLong((App app) -> app.downloads).reversed()));
        return result;
    }

    private static int matchRank(App app, String word) {
        String name = lower(app.displayName);
        if (name.startsWith(word)) {
            return 0;
        }
        if (name.contains(word)) {
            return 1;
        }
        StringBuilder text = new StringBuilder();
        text.append(app.brief).append(' ').append(app.publisher).append(' ').append(app.category.name);
        for (String tag : app.tags) {
            text.append(' ').append(tag);
        }
        return lower(text.toString()).contains(word) ? 2 : 3;
    }

    /**
     * Words for the suggestion list: the names of prefixApps, then the tags and category names
     * that start with the prefix, ignoring case and without repeats.
     */
    List<String> suggestions(String prefix) {
        String start = lower(prefix).trim();
        Map<String, String> words = new LinkedHashMap<>();
        if (start.isEmpty()) {
            return new ArrayList<>();
        }
        List<App> apps = prefixApps(start);
        for (App app : apps) {
            words.putIfAbsent(lower(app.displayName), app.displayName);
        }
        for (App app : byDownloads(listed())) {
            for (String tag : app.tags) {
                if (lower(tag).startsWith(start)) {
                    words.putIfAbsent(lower(tag), tag);
                }
            }
        }
        for (Category category : categories) {
            if (lower(category.name).startsWith(start)) {
                words.putIfAbsent(lower(category.name), category.name);
            }
        }
        return new ArrayList<>(words.values());
    }

    /** Apps whose name or a word of it starts with the prefix. */
    List<App> prefixApps(String prefix) {
        String start = lower(prefix).trim();
        List<App> result = new ArrayList<>();
        if (start.isEmpty()) {
            return result;
        }
        for (App app : byDownloads(listed())) {
            boolean match = lower(app.displayName).startsWith(start);
            for (String part : app.displayName.split(" ")) {
                match |= lower(part).startsWith(start);
            }
            if (match) {
                result.add(app);
            }
        }
        return result;
    }

    static List<App> byDownloads(List<App> list) {
        List<App> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparingLong((App app) -> app.downloads).reversed());
        return sorted;
    }

    static List<App> byRating(List<App> list) {
        List<App> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparingDouble((App app) -> app.rating).reversed()
                .thenComparing(Comparator.comparingLong((App app) -> app.downloads).reversed()));
        return sorted;
    }

    static List<App> byUpdateTime(List<App> list) {
        List<App> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparingLong((App app) -> app.updateTime).reversed());
        return sorted;
    }

    static List<App> withTag(List<App> list, String tag) {
        List<App> result = new ArrayList<>();
        for (App app : list) {
            if (app.tags.contains(tag)) {
                result.add(app);
            }
        }
        return result;
    }

    /** Other listed apps of the same category, then of the same kind (app or game), by rating. */
    List<App> related(App app) {
        List<App> result = new ArrayList<>();
        for (App other : byRating(listed(app.isGame()))) {
            if (other != app && other.category == app.category) {
                result.add(other);
            }
        }
        for (App other : byRating(listed(app.isGame()))) {
            if (other != app && !result.contains(other)) {
                result.add(other);
            }
        }
        return result;
    }

    /** The apps of the third-party market of that type. */
    List<App> inMarket(String type) {
        List<App> result = new ArrayList<>();
        for (App app : apps) {
            if (app.market != null && app.market.equals(type)) {
                result.add(app);
            }
        }
        return result;
    }

    List<App> samePublisher(App app) {
        List<App> result = new ArrayList<>();
        for (App other : byDownloads(listed())) {
            if (other != app && other.publisher.equals(app.publisher)) {
                result.add(other);
            }
        }
        return result;
    }

    /** The page-th slice of size items; an empty list past the end. */
    static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.max(0, page) * size;
        if (from >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    static boolean hasMore(List<?> list, int page, int size) {
        return (Math.max(0, page) + 1) * size < list.size();
    }

    // Reviews: the server keeps added reviews and likes in memory only.

    /**
     * Main reviews of the app, newest first, filtered by level (1 good: 4 or 5 stars, 2 bad: 1 or
     * 2 stars, anything else all), older than maxId when maxId is positive.
     */
    synchronized List<Review> reviews(App app, int level, long maxId) {
        List<Review> result = new ArrayList<>();
        for (Review review : app.reviews) {
            if (review.mainId != 0 || (maxId > 0 && review.id >= maxId)) {
                continue;
            }
            if ((level == 1 && review.score < 4) || (level == 2 && review.score > 2)) {
                continue;
            }
            result.add(review);
        }
        result.sort(Comparator.comparingLong((Review review) -> review.id).reversed());
        return result;
    }

    /** The replies to one review, oldest first. */
    synchronized List<Review> replies(App app, long mainId) {
        List<Review> result = new ArrayList<>();
        for (Review review : app.reviews) {
            if (review.mainId == mainId) {
                result.add(review);
            }
        }
        result.sort(Comparator.comparingLong((Review review) -> review.id));
        return result;
    }

    /** The reviews the signed-in account wrote for the app, newest first; none without an account. */
    synchronized List<Review> ownReviews(App app, String account) {
        List<Review> result = new ArrayList<>();
        for (Review review : reviews(app, 0, 0)) {
            if (!account.isEmpty() && review.account.equals(account)) {
                result.add(review);
            }
        }
        return result;
    }

    synchronized int[] scoreCounts(App app) {
        int[] counts = new int[6];
        for (Review review : app.reviews) {
            if (review.mainId == 0 && review.score >= 1 && review.score <= 5) {
                counts[review.score]++;
            }
        }
        return counts;
    }

    /**
     * A review by the app's own user (of the signed-in account, or ""), or a reply to review mainId;
     * toId names the reply answered when it is not the review itself.
     */
    synchronized Review addReview(App app, String account, long mainId, long toId, String userName, int score,
                                  String content, String versionName, int versionCode) {
        Review review = new Review(nextReviewId++, mainId, userName, score, content,
                System.currentTimeMillis(), versionName, versionCode, 0);
        review.account = account;
        if (mainId != 0) {
            Review main = review(app, mainId);
            Review to = toId != 0 && toId != mainId ? review(app, toId) : null;
            if (main == null || main.mainId != 0 || (to != null && to.mainId != mainId)) {
                nextReviewId--;
                return null;
            }
            review.toUserName = to == null ? null : to.userName;
            main.replyCount++;
        }
        app.reviews.add(review);
        return review;
    }

    synchronized Review review(App app, long id) {
        for (Review review : app.reviews) {
            if (review.id == id) {
                return review;
            }
        }
        return null;
    }

    synchronized Review like(App app, long id, int change) {
        Review review = review(app, id);
        if (review != null) {
            review.likeCount = Math.max(0, review.likeCount + change);
        }
        return review;
    }

    // Accounts: each signed-in account's favourites and the apps whose download the server answered
    // for it (its install history, with the time of each), newest first, in memory only; nothing is
    // kept without an account.

    private final Map<String, List<App>> favourites = new HashMap<>();
    private final Map<String, List<App>> downloads = new HashMap<>();
    private final Map<String, Map<App, Long>> downloadTimes = new HashMap<>();

    synchronized List<App> favourites(String account) {
        return new ArrayList<>(favourites.getOrDefault(account, Collections.emptyList()));
    }

    synchronized void favourite(String account, App app, boolean add) {
        List<App> list = favourites.computeIfAbsent(account, key -> new ArrayList<>());
        list.remove(app);
        if (add) {
            list.add(0, app);
        }
    }

    synchronized List<App> downloads(String account) {
        return new ArrayList<>(downloads.getOrDefault(account, Collections.emptyList()));
    }

    synchronized void downloaded(String account, App app) {
        if (!account.isEmpty()) {
            List<App> list = downloads.computeIfAbsent(account, key -> new ArrayList<>());
            list.remove(app);
            list.add(0, app);
            downloadTimes.computeIfAbsent(account, key -> new HashMap<>()).put(app, System.currentTimeMillis());
        }
    }

    /** When the server last answered the app's download for the account (ms since the epoch). */
    synchronized Long downloadTime(String account, App app) {
        return downloadTimes.getOrDefault(account, Collections.emptyMap()).get(app);
    }

    // APK files that the build packages for every catalogue entry.

    File apkFile(App app) {
        return new File(apkDir, app.apkName());
    }

    App appForApkName(String name) {
        for (App app : apps) {
            if (app.apkName().equals(name)) {
                return app;
            }
        }
        return null;
    }

    static String lower(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT);
    }
}
