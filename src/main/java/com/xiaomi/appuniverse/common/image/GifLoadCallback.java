package com.xiaomi.appuniverse.common.image;

/**
 * Told on the main thread how GifLoader.loadGif ended.
 */
public abstract class GifLoadCallback {

    public abstract void onGifLoadSuccess(GifImage gifImage);

    public abstract void onGifLoadFailed(GifImage gifImage);
}
