/*
 * Stand-in part: the image and APK file hosts of the stand-in for the store's server (see
 * StoreServer). Icons and screenshots are placeholder PNGs drawn here, one solid colour per app
 * (screenshots lighter, each a shade apart); APK files are the ones the build packaged.
 */
package com.xiaomi.appuniverse.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class FileHandlers {

    private static final int ICON_SIZE = 96;
    private static final int SHOT_WIDTH = 270;
    private static final int SHOT_HEIGHT = 480;

    private final Catalogue catalogue;

    FileHandlers(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    void register(StoreServer server) {
        // Image URLs of Shapes.icon / Shapes.screenshots, loaded by the app's image loader; the
        // last segment names the image, so host prefixes such as HostConfig's "webp/l300q80/" work
        server.route("img/**", this::image);
        // AppBundleImpl downloads (DownloadSplitInfo: host + apks[].url) and the self-update
        // (UpdateHandlers: "data" of selfupdate/check, host + apk of selfupdate/download)
        server.route("apk/{}", this::apk);
    }

    private Object image(StoreServer.Request request) {
        String path = request.parts.get(0);
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!name.endsWith(".png")) {
            return null;
        }
        name = name.substring(0, name.length() - 4);
        if (name.startsWith("icon_")) {
            Catalogue.App app = catalogue.byPackage(name.substring(5));
            return app == null ? null : png(ICON_SIZE, ICON_SIZE, colour(app.packageName, 0.55f, 0.80f, 0));
        }
        if (name.startsWith("shot_")) {
            int split = name.lastIndexOf('_');
            Catalogue.App app = catalogue.byPackage(name.substring(5, split));
            int number;
            try {
                number = Integer.parseInt(name.substring(split + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            if (app == null || number < 1 || number > app.screenshots) {
                return null;
            }
            return png(SHOT_WIDTH, SHOT_HEIGHT, colour(app.packageName, 0.30f, 0.95f, number * 24));
        }
        return null;
    }

    private Object apk(StoreServer.Request request) throws IOException {
        Catalogue.App app = catalogue.appForApkName(request.parts.get(0));
        if (app == null) {
            return null;
        }
        File file = catalogue.apkFile(app);
        if (!file.isFile()) {
            return StoreServer.Reply.notFound("the APK of " + app.packageName + " was not built");
        }
        return new StoreServer.Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
    }

    /** A colour from the package name's hash, so each app keeps its own hue. */
    private static int colour(String packageName, float saturation, float brightness, int hueShift) {
        int hue = ((packageName.hashCode() & 0x7fffffff) % 360 + hueShift) % 360;
        float chroma = brightness * saturation;
        float second = chroma * (1 - Math.abs(hue / 60f % 2 - 1));
        float[] rgb;
        if (hue < 60) {
            rgb = new float[] {chroma, second, 0};
        } else if (hue < 120) {
            rgb = new float[] {second, chroma, 0};
        } else if (hue < 180) {
            rgb = new float[] {0, chroma, second};
        } else if (hue < 240) {
            rgb = new float[] {0, second, chroma};
        } else if (hue < 300) {
            rgb = new float[] {second, 0, chroma};
        } else {
            rgb = new float[] {chroma, 0, second};
        }
        float lift = brightness - chroma;
        return Math.round((rgb[0] + lift) * 255) << 16 | Math.round((rgb[1] + lift) * 255) << 8
                | Math.round((rgb[2] + lift) * 255);
    }

    /** A PNG of one solid RGB colour. */
    static StoreServer.Reply png(int width, int height, int rgb) {
        try {
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < height; y++) {
                    deflater.write(row);
                }
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(width);
            headerData.writeInt(height);
            headerData.write(new byte[] {8, 2, 0, 0, 0});

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(data, "IHDR", header.toByteArray());
            chunk(data, "IDAT", pixels.toByteArray());
            chunk(data, "IEND", new byte[0]);
            return new StoreServer.Reply(200, "image/png", out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        out.writeInt(body.length);
        out.write(typeBytes);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }
}
