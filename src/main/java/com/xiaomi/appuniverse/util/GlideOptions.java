package com.xiaomi.appuniverse.util;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request options type, in the place of the class Glide's annotation processor makes for
 * MarketAppGlideModule; the app adds no option extensions, so it only carries RequestOptions.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
