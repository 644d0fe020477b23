package com.xiaomi.appuniverse.common.image;

/**
 * A list item whose images are loaded only when the list comes to rest
 * (ImageLoaderOnScrollListenerWrapper).
 */
public interface ImageLoadable {
    void loadImage();
}
