package com.xiaomi.appuniverse.common.image;

/**
 * Brings images into the disk cache ahead of time, without decoding them.
 */
public class ImageDownloader {
    private static final ImageDownloader sInstance = new ImageDownloader();

    private ImageDownloader() {
    }

    public static ImageDownloader getInstance() {
        return sInstance;
    }

    /**
     * The callback may be null.
     */
    public void downloadImage(Image image, Image.ImageLoadCallback callback) {
        ImageFetcher.getImageFetcher().fetchImage(image, callback, false);
    }
}
