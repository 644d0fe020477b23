package com.xiaomi.appuniverse.common.image;

/**
 * An animated image kept as its raw bytes, for views that play it themselves.
 */
public class GifImage {
    private final String mUrl;
    private volatile byte[] mBytes;

    private GifImage(String url) {
        mUrl = url;
    }

    public static GifImage get(String url) {
        return new GifImage(url);
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Null until GifLoader has loaded it.
     */
    public byte[] getBytes() {
        return mBytes;
    }

    void setBytes(byte[] bytes) {
        mBytes = bytes;
    }
}
