/*
 * Stand-in for the store's own server (the API, image and file hosts the app's URLs name). It runs
 * on 127.0.0.1 on a free port and computes every answer from catalogue.json and the request: feeds
 * and ranks sort and page the catalogue, search filters it, detail looks the app up, update checks
 * compare the versions the request carries. It holds no valid closed-beta invitation code.
 *
 * Start: StoreServer.start() returns the base URL (also put into the system property
 * appuniverse.store.base); main() does the same and keeps running. APK files are read from the
 * folder named by the system property appuniverse.store.apks (default target/store-apks).
 */
package com.xiaomi.appuniverse.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StoreServer {

    /** The system property that start() fills with the base URL, for the app's URL setting. */
    public static final String BASE_URL_PROPERTY = "appuniverse.store.base";

    private static StoreServer running;

    /** One request: path without the leading slash, query and form parameters, captured parts. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> params;
        final List<String> parts = new ArrayList<>();
        final String base;
        /** The request body as sent. */
        byte[] body = new byte[0];
        /** The Cookie header as sent (the account of a signed-in app), or "". */
        String cookies = "";

        Request(String method, String path, Map<String, String> params, String base) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.base = base;
        }

        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        /** The value of one cookie of the request, or "". */
        String cookie(String name) {
            for (String pair : cookies.split(";")) {
                int equals = pair.indexOf('=');
                if (equals > 0 && pair.substring(0, equals).trim().equals(name)) {
                    return pair.substring(equals + 1).trim();
                }
            }
            return "";
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        long longParam(String name, long fallback) {
            try {
                return Long.parseLong(param(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    /** A reply other than a JSON object with status 200. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply notFound(String message) {
            return new Reply(404, "application/json; charset=utf-8",
                    Json.write(Json.object("code", -1, "msg", message)).getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Route {
        /** Returns a JSON value (Map or List), a Reply, or null for "not found". */
        Object answer(Request request) throws IOException;
    }

    private final Map<String, Route> routes = new LinkedHashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private String base;

    private StoreServer(Catalogue catalogue) {
        new FeedHandlers(catalogue).register(this);
        new SearchHandlers(catalogue).register(this);
        new DetailHandlers(catalogue).register(this);
        new SubpageHandlers(catalogue).register(this);
        new UpdateHandlers(catalogue).register(this);
        new ConfigHandlers(catalogue).register(this);
        new FileHandlers(catalogue).register(this);
        new PageHandlers(catalogue).register(this);
        new BackgroundHandlers(catalogue).register(this);
        new SubscribeHandlers(catalogue).register(this);
        new AppPagesHandlers(catalogue).register(this);
        new InflowHandlers(catalogue).register(this);
        new CallerHandlers(catalogue).register(this);
        new RecommendHandlers(catalogue).register(this);
        new ReportHandlers().register(this);
        new AccountHandlers(catalogue).register(this);
    }

    /**
     * Pattern segments "{}" match one path segment and a final "**" matches the rest; the matched
     * parts are handed to the route in order.
     */
    void route(String pattern, Route route) {
        routes.put(pattern, route);
    }

    /** Starts the server once per class loader and returns its base URL, e.g. http://127.0.0.1:41234 */
    public static synchronized String start() throws IOException {
        if (running == null) {
            StoreServer server = new StoreServer(Catalogue.load(apkDir()));
            server.listen();
            running = server;
        }
        System.setProperty(BASE_URL_PROPERTY, running.base);
        return running.base;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    public static synchronized String baseUrl() {
        return running == null ? null : running.base;
    }

    /**
     * With no arguments: starts, prints the base URL and serves until the process ends.
     * With "--apk-manifests DIR": writes DIR/PACKAGE-VERSIONCODE/AndroidManifest.xml for every
     * catalogue entry, for the build to package with aapt, and exits.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 2 && "--apk-manifests".equals(args[0])) {
            writeApkManifests(Catalogue.load(apkDir()), new File(args[1]));
            return;
        }
        System.out.println(start());
        Thread.currentThread().join();
    }

    private static File apkDir() {
        return new File(System.getProperty("appuniverse.store.apks", "target/store-apks"));
    }

    private static void writeApkManifests(Catalogue catalogue, File dir) throws IOException {
        for (Catalogue.App app : catalogue.all()) {
            File folder = new File(dir, app.packageName + "-" + app.versionCode);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder);
            }
            String manifest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                    + "    package=\"" + app.packageName + "\"\n"
                    + "    android:versionCode=\"" + app.versionCode + "\"\n"
                    + "    android:versionName=\"" + app.versionName + "\">\n"
                    + "    <uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"29\" />\n"
                    + "    <application android:label=\"" + app.displayName + "\" />\n"
                    + "</manifest>\n";
            Files.write(new File(folder, "AndroidManifest.xml").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void listen() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "store-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Reply reply = answer(exchange);
            byte[] body = "HEAD".equals(exchange.getRequestMethod()) ? new byte[0] : reply.body;
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (RuntimeException | IOException e) {
            System.err.println("store server: " + exchange.getRequestURI() + ": " + e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private Reply answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        path = URLDecoder.decode(path, StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<>();
        readParams(exchange.getRequestURI().getRawQuery(), params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] requestBody = Catalogue.readAll(exchange.getRequestBody());
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            readParams(new String(requestBody, StandardCharsets.UTF_8), params);
        }
        Request request = new Request(exchange.getRequestMethod(), path, params, base);
        request.body = requestBody;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        request.cookies = cookies == null ? "" : cookies;
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            if (matches(entry.getKey(), path, request.parts)) {
                Object result = entry.getValue().answer(request);
                if (result instanceof Reply) {
                    return (Reply) result;
                }
                if (result == null) {
                    return Reply.notFound("nothing in the catalogue for " + path);
                }
                return new Reply(200, "application/json; charset=utf-8",
                        Json.write(result).getBytes(StandardCharsets.UTF_8));
            }
            request.parts.clear();
        }
        return Reply.notFound("no such path: " + path);
    }

    private static boolean matches(String pattern, String path, List<String> parts) {
        String[] want = pattern.split("/");
        String[] have = path.split("/", -1);
        for (int i = 0; i < want.length; i++) {
            if ("**".equals(want[i]) && i == want.length - 1) {
                if (i >= have.length) {
                    return false;
                }
                parts.add(String.join("/", Arrays.copyOfRange(have, i, have.length)));
                return true;
            }
            if (i >= have.length) {
                return false;
            }
            if ("{}".equals(want[i])) {
                if (have[i].isEmpty()) {
                    return false;
                }
                parts.add(have[i]);
            } else if (!want[i].equals(have[i])) {
                return false;
            }
        }
        return want.length == have.length;
    }

    private static void readParams(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
