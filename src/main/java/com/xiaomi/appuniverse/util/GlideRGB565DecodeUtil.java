package com.xiaomi.appuniverse.util;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

/**
 * Options for images decoded as RGB_565, half the memory of ARGB_8888, for low-memory devices.
 */
public class GlideRGB565DecodeUtil {

    /**
     * A new RequestOptions each call, so callers can go on configuring it.
     */
    public static RequestOptions getRequestOption() {
        return new RequestOptions().format(DecodeFormat.PREFER_RGB_565).disallowHardwareConfig();
    }
}
