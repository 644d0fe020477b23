/*
 * Stand-in part: what the app's background jobs fetch from the stand-in for the store's server
 * (see StoreServer): the uninstall reminder, the app-info and download caches, the operated home
 * videos, the install-guard config, and the log upload host, which keeps each uploaded file in
 * the folder named by the system property appuniverse.store.uploads (default target/store-uploads).
 */
package com.xiaomi.appuniverse.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

final class BackgroundHandlers {

    private final Catalogue catalogue;
    private final UpdateHandlers updates;

    BackgroundHandlers(Catalogue catalogue) {
        this.catalogue = catalogue;
        this.updates = new UpdateHandlers(catalogue);
    }

    void register(StoreServer server) {
        // UninstallPushService -> CoroutineRepository.getUninstallPushResponse (API_UNINSTALL_PUSH)
        server.route("personal/time", this::uninstallPush);
        // CachedConnection.updateAppInfoCache (LocaleChangeReceiver, CommonMarketService job 20100):
        // CommonServiceApi.getAppInfoCache(Constants.APPINFO_CACHE_URL), read as gzip bytes
        server.route("cache/appinfo", this::appInfoCache);
        // CachedConnection.updateDownloadCache (job 20100): getDownloadCache(Constants.DOWNLOAD_CACHE_URL)
        server.route("cache/download", this::downloadCache);
        // CmsVideoManager.fetchVideoList (job 20200) -> DefaultRepository.getHomeVideo
        server.route("featuredV5/homeVideo", this::homeVideos);
        // MarketInstallerService -> DatabaseCache.tryUpdateDatabaseCache -> NetworkImpl.getPermissionConfig
        server.route("config/client", this::installGuard);
        // PushUploadLogProcessor (the push's upload URL) and MiLogUploader: PUT of one file
        server.route("logs/{}", this::upload);
    }

    /**
     * {"time", "title", "content"}: UninstallPushService reads the weekday digit (1 Monday .. 7
     * Sunday) at index 0 of "time", skips index 1 and reads HHmm from index 2.
     */
    private Object uninstallPush(StoreServer.Request request) {
        Map<?, ?> push = catalogue.uninstallPush;
        return Json.object("time", String.format("%s-%s", push.get("weekday"), push.get("time")),
                "title", push.get("title"), "content", push.get("content"));
    }

    /**
     * {"cacheList": [...]}, gzipped: an entry per listed app, keyed by "packageName" (AppInfoCached),
     * read as an app (DataParser.parseAppInfo) and with "detailInfo" as a detail (generateAppDetailV3).
     */
    private Object appInfoCache(StoreServer.Request request) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Catalogue.App app : catalogue.listed()) {
            Map<String, Object> entry = Shapes.app(request.base, app);
            entry.put("detailInfo", Json.write(Json.object("hasAppTags", !app.tags.isEmpty())));
            list.add(entry);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(Json.write(Json.object("cacheList", list)).getBytes(StandardCharsets.UTF_8));
        }
        return new StoreServer.Reply(200, "application/octet-stream", bytes.toByteArray());
    }

    /** {"cacheList": [...]}: the download answer of each listed app whose APK exists, keyed by "id" (DownloadCached). */
    private Object downloadCache(StoreServer.Request request) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Catalogue.App app : catalogue.listed()) {
            StoreServer.Request download = new StoreServer.Request("GET", "download/" + app.id, Map.of(), request.base);
            download.parts.add(String.valueOf(app.id));
            Object info = updates.downloadInfo(download);
            if (info instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> entry = (Map<String, Object>) info;
                entry.put("id", String.valueOf(app.id));
                list.add(entry);
            }
        }
        return Json.object("cacheList", list);
    }

    /**
     * CmsVideoListModel: one "list" entry whose data holds the catalogue's operated items as
     * VideoListModel (an app with a title, its first screenshot as the poster; poster only, so no
     * video file is named) and the play settings CmsVideoManager reads.
     */
    private Object homeVideos(StoreServer.Request request) {
        List<Object> videos = new ArrayList<>();
        for (Object item : catalogue.homeVideos) {
            Map<?, ?> video = (Map<?, ?>) item;
            Catalogue.App app = catalogue.byPackage((String) video.get("packageName"));
            if (app == null || app.screenshots == 0) {
                continue;
            }
            Map<String, Object> entry = Shapes.app(request.base, app);
            entry.putAll(Json.object("title", video.get("title"), "appType", true, "videoType", 0,
                    "isShowPosterOnly", true, "autoPlay", false,
                    "posterUrl", "shot_" + app.packageName + "_1.png",
                    "beginTime", video.get("begin"), "endTime", video.get("end")));
            videos.add(entry);
        }
        return Json.object(
                "list", List.of(Json.object("type", "nativeFeaturedPicture", "data", Json.object(
                        "videoList", videos, "autoPlayTime", 5, "playInterval", 24, "needFilterVideo", true))),
                "thumbnail", Shapes.imageHost(request.base));
    }

    /**
     * InstallPermissionWrapperDTO: "installPermission" holds the callers (InstallPermissionItemDTO)
     * as a JSON text in "value", its MD5 as InstallPermissionDTO.isValidValue writes it (hex without
     * leading zeros) and "cacheTime" in milliseconds.
     */
    private Object installGuard(StoreServer.Request request) {
        Map<?, ?> guard = catalogue.installGuard;
        List<Object> callers = new ArrayList<>();
        for (Object item : (List<?>) guard.get("callers")) {
            Map<?, ?> caller = (Map<?, ?>) item;
            callers.add(Json.object("callerPackageName", caller.get("packageName"), "callerReleaseKeyHash", "",
                    "allowAll", Boolean.TRUE.equals(caller.get("allowAll")),
                    "whiteList", packages(caller.get("whiteList")), "blackList", packages(caller.get("blackList"))));
        }
        String value = Json.write(callers);
        String md5;
        try {
            md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        long cacheTime = ((Number) guard.get("cacheHours")).longValue() * 3_600_000L;
        return Json.object("host", request.base,
                "installPermission", Json.object("cacheTime", cacheTime, "md5", md5, "value", value));
    }

    /** ApkPackageInfoDTO of each catalogue package named. */
    private List<Object> packages(Object names) {
        List<Object> list = new ArrayList<>();
        for (Object name : names == null ? List.of() : (List<?>) names) {
            Catalogue.App app = catalogue.byPackage((String) name);
            if (app != null) {
                list.add(Json.object("packageName", app.packageName, "releaseKeyHash", ""));
            }
        }
        return list;
    }

    /** A PUT keeps the body as the named file; the answer tells its size. */
    private Object upload(StoreServer.Request request) throws IOException {
        String name = request.parts.get(0);
        if (!"PUT".equals(request.method) || name.startsWith(".")) {
            return null;
        }
        keep(name, request.body);
        return Json.object("code", 0, "name", name, "size", request.body.length);
    }

    /**
     * Keeps an uploaded file in the folder appuniverse.store.uploads names (default target/store-uploads).
     * It is written under a dot name and then moved into place, so the file shows only once whole.
     */
    static void keep(String name, byte[] body) throws IOException {
        File folder = new File(System.getProperty("appuniverse.store.uploads", "target/store-uploads"));
        if (!folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("cannot create " + folder);
        }
        File part = new File(folder, "." + name + ".part");
        Files.write(part.toPath(), body);
        Files.move(part.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
