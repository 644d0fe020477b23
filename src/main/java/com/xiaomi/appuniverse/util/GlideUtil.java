/*
 * Static helpers wrap Glide to show network and resource images in ImageViews, ImageSwitchers and
 * custom targets, and to warm Glide's memory and disk caches ahead of display. Most entry points
 * follow the same path: canLoadImage rejects a finishing or destroyed Activity,
 * MarketGlideUrl.amendUrlBaseParams rewrites the URL with a tag for that call site, a
 * RequestOptions is built, and a Glide request is started. Display loads run on the main thread,
 * either at once or by posting there, while preloads and cache fills move to an async task when
 * called from the main thread. Several paths check ComponentImagePreload's drawable cache before
 * starting Glide. Several paths check UserAgreement.allowConnectNetwork, and either stop or load a
 * bundled resource chosen by LocalConfigKt when network access is not allowed. The only shared
 * state is the TAG constant; everything else is per call.
 */
package com.xiaomi.appuniverse.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.PreloadTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.util.Executors;
import com.bumptech.glide.util.Util;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.business_ui.useragreement.LocalConfigKt;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.HostConfig;
import com.xiaomi.appuniverse.util.launch.ComponentImagePreload;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import okhttp3.HttpUrl;

/**
 * Holds no instance state; every member is static, and nested LoadExtraInfo carries per-call
 * sizing hints.
 */
public class GlideUtil {

    /**
     * Used as the log tag by getWebpPlayTime and preloadImage.
     */
    private static final String TAG = GlideUtil.class.getSimpleName();

    /**
     * 封装统一的 RequestOption, 注意 override 目标图片的宽高，防止OOM
     */
    public static RequestOptions buildOptions(int placeHolderResId, int errorResId, int cornerRadius, int borderWidth, int borderColor) {
        // Builds a fresh RequestOptions on every call, so a caller may call override() on the
        // result without affecting other loads. The corner and border transform comes from
        // CornersTransform's builder, and RESOURCE caches the transformed result on disk instead
        // of the source bytes. No override size is set here; the LoadExtraInfo overload of load
        // adds one to the returned options when asked.
        RequestOptions requestOptions = new RequestOptions()
            .priority(Priority.NORMAL)
            .placeholder(placeHolderResId)
            .error(errorResId)
            .transform(new CornersTransform.CornerBuilder(cornerRadius).createBorder(borderWidth, borderColor).create())
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        return requestOptions;
    }

    /**
     * Returns false only for an Activity that is finishing or destroyed, since Glide.with refuses
     * a destroyed Activity. Every other context, including null, returns true.
     */
    private static boolean canLoadImage(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }
        } else if(MarketUtils.DEBUG) {
            if (context instanceof ContextThemeWrapper) {
                MarketApp.showToast("Debug提醒：找研发关注", 1);
            }
        }
        return true;
    }

    /**
     * Captures the request start time and reports each outcome with its elapsed time to
     * GlideTraceEventListener. For example, a start of 1000 ms elapsedRealtime and a ready
     * callback at 1250 ms reports 250 ms.
     */
    private static RequestListener<Drawable> getRequestListenerAndUploadImageEvent(final long loadUrlStartTime) {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // elapsedRealtime is monotonic, so the cost stays correct even if the wall clock
                // changes during the load.
                long loadImageCostTime = SystemClock.elapsedRealtime() - loadUrlStartTime;
                // A failure report carries a null DataSource, the GlideException and a false
                // success flag. The target's toString identifies the request, or an empty string
                // when Glide passes no target.
                GlideTraceEventListener.Companion.safeUploadImageLoadEvent(
                    new GlideRequestEventParams(target != null ? target.toString() : "",
                        null, model, e, false, loadImageCostTime, false));
                // Returning false lets Glide continue to the target's own onLoadFailed, so the
                // error drawable is still shown.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                long loadImageCostTime = SystemClock.elapsedRealtime() - loadUrlStartTime;
                GlideTraceEventListener.Companion.safeUploadImageLoadEvent(
                    new GlideRequestEventParams(target != null ? target.toString() : "", dataSource, model, null, true, loadImageCostTime, false));
                // Returning false leaves delivery of the drawable to the target unchanged.
                return false;
            }
        };
    }

    /**
     * 处理地址信息，如匹配服务器地址
     */
    private static String getUrl(String url) {
        // An absolute URL is used as given. Any other value is treated as a path and joined to the
        // image host from HostConfig by UriUtils.connect.
        if (UriUtils.isAbsoluteUrl(url)) {
            return url;
        }
        String host = HostConfig.getImageHost();
        return UriUtils.connect(host, url);
    }

    /**
     * Off the main thread an Activity is replaced by its application context, so Glide.with never
     * receives an Activity there. On the main thread, or for any other context, the argument is
     * returned unchanged.
     */
    private static Context getContext(Context context) {
        if (!ThreadUtils.isMainThread() && context instanceof Activity) {
            return context.getApplicationContext();
        }
        return context;
    }

    /**
     * 加载圆形图片
     */
    public static void loadCircle(Context context, ImageView imageView, String url, int placeholderResId, int errorResId) {
        // Uses the raw context for Glide.with rather than getContext, so this method is meant to
        // be called on the main thread.
        if (!canLoadImage(context)) {
            return;
        }
        url = MarketGlideUrl.amendUrlBaseParams(context, url, "IMAGE_LOAD_METHOD_20");
        RequestOptions requestOptions = new RequestOptions()
                .priority(Priority.NORMAL)
                .dontAnimate()
                .placeholder(placeholderResId)
                .error(errorResId)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .transform(new GlideCircleTransform(context));
        // A CustomViewTarget waits for the ImageView to be measured, so the circle transform is
        // applied at the view's size.
        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(new CustomViewTarget<ImageView, Drawable>(imageView) {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        imageView.setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        imageView.setImageDrawable(errorDrawable);
                    }

                    @Override
                    protected void onResourceCleared(Drawable placeholder) {
                        imageView.setImageDrawable(placeholder);
                    }
                });
    }

    /**
     * Both target overloads pass the context through getContext, so a call made off the main
     * thread binds the request to the application context instead of an Activity lifecycle.
     */
    public static void load(Context context, final CustomViewTarget<View, Drawable> target, String url, RequestOptions requestOptions) {
        if (!canLoadImage(context)) {
            return;
        }
        url = MarketGlideUrl.amendUrlBaseParams(context, url, "IMAGE_LOAD_METHOD_2");
        Glide.with(getContext(context)).load(url).apply(requestOptions).into(target);
    }

    public static void load(Context context, final ImageViewTarget<Drawable> target, String url, RequestOptions requestOptions) {
        if (!canLoadImage(context)) {
            return;
        }
        url = MarketGlideUrl.amendUrlBaseParams(context, url, "IMAGE_LOAD_METHOD_1");
        Glide.with(getContext(context)).load(url).apply(requestOptions).into(target);
    }

    /**
     * With loopCount -1 the GIF goes straight into the ImageView and keeps the loop count Glide
     * gives it. Any other value goes through a target that sets the count and restarts playback.
     */
    public static void loadGif(Context context, int resourceId, ImageView imageView, int placeholderId, final int loopCount) {
        if (!canLoadImage(context)) {
            return;
        }
        // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, so the GIF is decoded at its own size
        // rather than the view's size.
        RequestBuilder requestBuilder = Glide.with(getContext(context))
            .asGif()
            .load(resourceId)
            .apply(new RequestOptions().placeholder(placeholderId))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(Integer.MIN_VALUE, Integer.MIN_VALUE);

        if (loopCount != -1) {
            requestBuilder.into(new ImageViewTarget<GifDrawable>(imageView) {
                @Override
                protected void setResource(GifDrawable resource) {
                    // Glide calls setResource with null when a load starts, fails or is cleared.
                    // The instanceof test skips null, so the placeholder or current drawable stays
                    // in place.
                    if (resource instanceof GifDrawable) {
                        resource.setLoopCount(loopCount);
                        getView().setImageDrawable(resource);
                        // GifDrawable.startFromFirstFrame rejects a running animation, so stop
                        // comes first. Together they restart a drawable that may already be
                        // playing from the memory cache at frame 0 with the new loop count.
                        resource.stop();
                        resource.startFromFirstFrame();
                    }
                }
            });
        } else {
            requestBuilder.into(imageView);
        }
    }

    /**
     * Loads an animated GIF from url. In the loop-count path, a failure falls back to the static
     * image imgUrl. Both URLs are amended with the same tag.
     */
    public static void loadGif(Context context, String url, String imgUrl, ImageView imageView, Drawable placeholder,
            final int loopCount) {
        if (!canLoadImage(context)) {
            return;
        }
        String gifUrl = MarketGlideUrl.amendUrlBaseParams(context, url, "IMAGE_LOAD_METHOD_21");
        String finalImgUrl = MarketGlideUrl.amendUrlBaseParams(context, imgUrl, "IMAGE_LOAD_METHOD_21");
        // Captured once so the fallback in onLoadFailed uses the same context that started the GIF
        // request.
        Context finalContext = getContext(context);
        RequestBuilder requestBuilder = Glide.with(finalContext)
            .asGif()
            .load(gifUrl)
            .apply(new RequestOptions().placeholder(placeholder))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(Integer.MIN_VALUE, Integer.MIN_VALUE);

        if (loopCount != -1) {
            requestBuilder.into(new ImageViewTarget<GifDrawable>(imageView) {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    // super shows the error drawable first; the static image then replaces it if
                    // it loads. loadAsDrawable runs its own canLoadImage check, getUrl resolution
                    // and amendUrlBaseParams step on the already amended imgUrl.
                    super.onLoadFailed(errorDrawable);
                    // gif 加载失败时改为加载静态图
                    loadAsDrawable(finalContext, finalImgUrl, new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            imageView.setImageDrawable(resource);
                        }

                        // Empty on purpose, so the static drawable stays on the ImageView after
                        // this CustomTarget is cleared.
                        @Override
                        public void onLoadCleared(Drawable cleared) {
                        }
                    });
                }

                @Override
                protected void setResource(GifDrawable resource) {
                    if (resource instanceof GifDrawable) {
                        resource.setLoopCount(loopCount);
                        getView().setImageDrawable(resource);
                        resource.stop();
                        resource.startFromFirstFrame();
                    }
                }
            });
        } else {
            // With loopCount -1 there is no static-image fallback; a failure just leaves Glide's
            // error handling for the view.
            requestBuilder.into(imageView);
        }
    }

    public static int getWebpPlayTime(Drawable resource) {
        // The cast comes before the try, so a drawable that is not a WebpDrawable throws
        // ClassCastException to the caller instead of returning 0.
        WebpDrawable webpDrawable = (WebpDrawable) resource;
        try {
            // 通过反射取到 webp 的帧解码器，累加每一帧的时长
            Field fieldState = WebpDrawable.class.getDeclaredField("state");
            fieldState.setAccessible(true);
            // The reflection walks WebpDrawable.state, then WebpState.frameLoader, then
            // WebpFrameLoader.webpDecoder. Any change in those private field names makes a lookup
            // throw, and the catch returns 0.
            Field fieldFrameLoader = Class.forName("com.bumptech.glide.integration.webp.decoder.WebpDrawable$WebpState").getDeclaredField("frameLoader");
            fieldFrameLoader.setAccessible(true);
            Field fieldDecoder = Class.forName("com.bumptech.glide.integration.webp.decoder.WebpFrameLoader").getDeclaredField("webpDecoder");
            fieldDecoder.setAccessible(true);
            Class gifDecoderClass = Class.forName("com.bumptech.glide.gifdecoder.GifDecoder");
            Object decoder = fieldDecoder.get(fieldFrameLoader.get(fieldState.get(resource)));
            // getDelay is looked up on the GifDecoder interface and invoked on the webp decoder.
            // If the decoder is not a GifDecoder the invoke throws, and the method returns 0.
            Method getDelay = gifDecoderClass.getDeclaredMethod("getDelay", new Class[]{Integer.TYPE});
            getDelay.setAccessible(true);
            int length = webpDrawable.getFrameCount();
            int sum = 0;
            // Adds up the per-frame delays. For example, three frames of 100, 100 and 200 give
            // 400. A drawable with zero frames also returns 0, the same as a failure.
            for (int i = 0; i < length; i++) {
                sum += (int) getDelay.invoke(decoder, new Object[]{i});
            }
            return sum;
        } catch (Exception e) {
            Log.e(TAG, "get webp play time error.", e);
            return 0;
        }
    }

    @SuppressLint("CheckResult")
    public static void preloadImage(Context context, String url, final int imageWidth, final int imageHeight) {
        // Both short overloads attach a default ComponentImagePreload.DrawableRequestListener
        // built from the URL, and the second lets the caller supply options.
        preloadImage(context, url, imageWidth, imageHeight, null, new ComponentImagePreload.DrawableRequestListener(url, -1, -1, "image"));
    }

    @SuppressLint("CheckResult")
    public static void preloadImage(Context context, String url, final int imageWidth, final int imageHeight, RequestOptions requestOptions) {
        preloadImage(context, url, imageWidth, imageHeight, requestOptions, new ComponentImagePreload.DrawableRequestListener(url, -1, -1, "image"));
    }

    public static float getOverridePercentage() {
        // Returns 0.8 on MIUI Lite devices and 1 elsewhere. If a caller stores this in
        // LoadExtraInfo, 1 leaves the size unchanged, because load only overrides for values
        // strictly between 0 and 1.
        return DeviceUtils.isMiuiLite() ? 0.8f : 1f;
    }

    public static void preloadImage(final Context context, final String url, final int imageWidth,
            final int imageHeight, RequestOptions requestOptions, RequestListener<Drawable> requestListener) {
        // The consent check happens before any thread hop or URL work, so a blocked preload costs
        // nothing and never reaches Glide.
        if (!UserAgreement.allowConnectNetwork()) {
            Log.i(TAG, "preloadNativeAppIcon blocked by CTA");
            return;
        }
        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888. A 200×200 bitmap therefore takes
        // 80,000 bytes instead of 160,000 on lite devices.
        DecodeFormat decodeFormat = DeviceUtils.isMiuiLite() ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888;
        if (requestOptions == null) {
            // Options are built only when the caller passes none. The format call below still
            // forces decodeFormat over whatever the caller's options contain.
            requestOptions = decodeFormat == DecodeFormat.PREFER_RGB_565 ? GlideRGB565DecodeUtil.getRequestOption() : new RequestOptions();
        }
        final RequestOptions finalRequestOptions = requestOptions;
        Runnable runnable = () -> {
            // Checked again inside the runnable because it may run later on another thread, by
            // which time the Activity can be finishing.
            if (!canLoadImage(context)) {
                return;
            }
            String newUrl = MarketGlideUrl.amendUrlBaseParams(context, url, "IMAGE_LOAD_METHOD_11");
            // This runs off the main thread, and Glide.with on a background thread returns the
            // application-level RequestManager even for an Activity.
            RequestManager requestManager = Glide.with(context);
            RequestBuilder requestBuilder = requestManager
                    .load(newUrl)
                    .apply(finalRequestOptions)
                    .format(decodeFormat)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .addListener(requestListener);

            // PreloadTarget loads the resource at exactly this size and then clears itself,
            // leaving the result in Glide's memory cache. Glide rejects a size that is neither
            // positive nor SIZE_ORIGINAL, so 0 or -1 here throws.
            PreloadTarget<Drawable> target = PreloadTarget.obtain(requestManager, imageWidth, imageHeight);
            // The request is started by calling the declared into(Target, RequestListener, Executor) overload
            // reflectively, with a null listener argument and the direct executor, so the callbacks run on the
            // loading thread rather than being posted to the main thread.
            // requestListener is already attached through addListener above.
            Class cls = RequestBuilder.class;
            ReflectUtils.invokeObjectDeclared(cls, requestBuilder, "into",
                    ReflectUtils.getMethodSignature(Target.class, Target.class, RequestListener.class, Executor.class), target, null, Executors.directExecutor());
        };
        // This dispatch is the reverse of the display loads. On the main thread the request is
        // built in an async task; otherwise it runs on the calling thread.
        if (Util.isOnMainThread()) {
            ThreadUtils.runInAsyncTask(runnable);
        } else {
            runnable.run();
        }
    }

    public static void load(Context context, ImageView imageView, String url, RequestOptions requestOptions) {
        load(context, imageView, url, requestOptions, null);
    }

    public static void load(Context context, ImageView imageView, String url, RequestOptions requestOptions, RequestListener<Drawable> requestListener) {
        // The Activity check, URL amendment and request building all run inside the runnable
        // handed to ThreadUtils.runOnMainThreadImmediately.
        ThreadUtils.runOnMainThreadImmediately(() -> {
            if (!canLoadImage(context)) {
                return;
            }
            String newUrl = MarketGlideUrl.amendUrlBaseParams(context, url, "IMAGE_LOAD_METHOD_5");
            // A listener is attached only when one is given; otherwise the request chain is the
            // same.
            if (requestListener == null) {
                Glide.with(context)
                        .load(newUrl)
                        .apply(requestOptions)
                        .into(imageView);
            } else {
                Glide.with(context)
                        .load(newUrl)
                        .addListener(requestListener)
                        .apply(requestOptions)
                        .into(imageView);
            }
        });
    }

    /**
     * Glide's RoundedCorners requires a radius greater than 0, so a roundingRadius of 0 fails when
     * the transform is constructed. IMMEDIATE priority puts this request ahead of NORMAL ones.
     */
    public static void load(Context context, ImageView imageView, String url, int placeHolderResId, int errorResId, int roundingRadius) {
        if (!canLoadImage(context)) {
            return;
        }
        url = MarketGlideUrl.amendUrlBaseParams(context, url, "IMAGE_LOAD_METHOD_6");
        RequestOptions requestOptions = new RequestOptions()
                .priority(Priority.IMMEDIATE)
                .placeholder(placeHolderResId)
                .error(errorResId)
                .transform(new RoundedCorners(roundingRadius))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(context).load(url).apply(requestOptions).into(imageView);
    }

    public static void load(Context context, ImageView imageView, String url, int placeHolderResId, int errorResId, int cornerRadius, int borderWidth, int borderColor) {
        load(context, imageView, url, placeHolderResId, errorResId, cornerRadius, borderWidth, borderColor, null);
    }

    /**
     * A hit in the ComponentImagePreload cache is shown directly. Otherwise LoadExtraInfo may
     * shrink the decode size or switch to proportional loading, which resizes the view to match
     * the image's aspect ratio.
     */
    public static void load(Context context, ImageView imageView, String url, int placeHolderResId, int errorResId, int cornerRadius, int borderWidth, int borderColor, final LoadExtraInfo extraInfo) {
        if (!canLoadImage(context)) {
            return;
        }
        String newUrl = MarketGlideUrl.amendUrlBaseParams(context, url, "IMAGE_LOAD_METHOD_8");
        RequestOptions requestOption = buildOptions(placeHolderResId, errorResId, cornerRadius, borderWidth, borderColor);
        // The lookup key is the amended URL, not the raw URL the caller passed in.
        Drawable cache = ComponentImagePreload.Companion.getImageCacheResource(newUrl, -1, -1);
        if (extraInfo != null) {
            float percentage = extraInfo.getOverridePercentage();
            // Only a percentage strictly between 0 and 1 shrinks the decode. The default 0 of a
            // fresh LoadExtraInfo falls through to the branch below without an override.
            if (percentage > 0 && percentage < 1) {
                int height = extraInfo.getViewHeight();
                int width = extraInfo.getViewWidth();
                if (height > 0 && width > 0) {
                    // For example, a 300×200 view at 0.8 gives an override of 240×160.
                    int overrideWidth = Math.round(width * percentage);
                    int overrideHeight = Math.round(height * percentage);
                    // Tiny values can round to 0. For example, a width of 1 at 0.3 rounds to 0,
                    // and the request then keeps Glide's own sizing.
                    if (overrideWidth > 0 && overrideHeight > 0) {
                        // override changes requestOption in place, so the proportional path and
                        // the plain path both decode at the reduced size.
                        requestOption.override(overrideWidth, overrideHeight);
                    }
                    if (extraInfo.isProportionalLoad()) {
                        proportionalLoadImage(context, newUrl, requestOption, imageView, cache, height);
                    } else {
                        if (cache != null) {
                            imageView.setImageDrawable(cache);
                            // A cache hit returns early, so the override computed above has no
                            // effect on this call.
                            return;
                        }
                        Glide.with(context).load(newUrl).apply(requestOption).into(imageView);
                    }
                } else {
                    // When the caller gave no size, the work is deferred to a posted runnable so
                    // the ImageView's measured size can be read. If the view still measures 0, no
                    // override is set, and proportional loading receives a height of 0.
                    imageView.post(() -> {
                        int viewHeight = imageView.getHeight();
                        int viewWidth = imageView.getWidth();
                        int overrideWidth = Math.round(viewWidth * percentage);
                        int overrideHeight = Math.round(viewHeight * percentage);
                        if (overrideWidth > 0 && overrideHeight > 0) {
                            requestOption.override(overrideWidth, overrideHeight);
                        }
                        if (extraInfo.isProportionalLoad()) {
                            proportionalLoadImage(context, newUrl, requestOption, imageView, cache, viewHeight);
                        } else {
                            if (cache != null) {
                                imageView.setImageDrawable(cache);
                                return;
                            }
                            Glide.with(context).load(newUrl).apply(requestOption).into(imageView);
                        }
                    });
                }
            } else if (extraInfo.isProportionalLoad()) {
                proportionalLoadImage(context, newUrl, requestOption, imageView, cache, extraInfo.viewHeight);
            } else if (cache != null) {
                imageView.setImageDrawable(cache);
            } else {
                Glide.with(context).load(newUrl).apply(requestOption).into(imageView);
            }
        } else if (cache != null) {
            imageView.setImageDrawable(cache);
        } else {
            Glide.with(context).load(newUrl).apply(requestOption).into(imageView);
        }
    }

    /**
     * 按等比缩放加载
     */
    private static void proportionalLoadImage(Context context, String url, RequestOptions requestOption, final ImageView imageView, Drawable cache, final int fixHeight) {
        // Checked again because this can run from a posted runnable after the Activity has begun
        // finishing.
        if (!canLoadImage(context)) {
            return;
        }
        if (cache != null) {
            scaleImageView(cache, imageView, fixHeight);
        } else {
            // The custom ImageViewTarget replaces Glide's normal drawable setting with a resize of
            // the view to the image's aspect ratio.
            Glide.with(context).load(url).apply(requestOption).into(new ImageViewTarget<Drawable>(imageView) {
                @Override
                protected void setResource(Drawable drawable) {
                    // Glide passes null when a load starts or is cleared, and the placeholder it
                    // sets separately stays in place.
                    if (drawable == null) {
                        return;
                    }
                    scaleImageView(drawable, imageView, fixHeight);
                }
            });
        }
    }

    /**
     * Fixes the view height and derives the width from the drawable's intrinsic aspect ratio with
     * integer division. For example, a 100×50 drawable at height 120 gives a width of 100*120/50 =
     * 240.
     */
    private static void scaleImageView(Drawable resource, final ImageView imageView, final int imageHeight) {
        final int sourceWidth = resource.getIntrinsicWidth();
        final int sourceHeight = resource.getIntrinsicHeight();
        // A height of 0 or less means no height was known, so the code posts and uses the view's
        // measured height once layout has run.
        if (imageHeight <= 0) {
            imageView.post(() -> {
                int height = imageView.getHeight();
                ViewGroup.LayoutParams lParams = imageView.getLayoutParams();
                // The layout height is pinned to the measured height so the width change does not
                // let the layout resize the height as well.
                lParams.height = height;
                lParams.width = sourceWidth * height / sourceHeight;
                imageView.setLayoutParams(lParams);
                imageView.setImageDrawable(resource);
            });
        } else {
            ViewGroup.LayoutParams lParams = imageView.getLayoutParams();
            lParams.height = imageHeight;
            lParams.width = sourceWidth * imageHeight / sourceHeight;
            imageView.setLayoutParams(lParams);
            imageView.setImageDrawable(resource);
        }
    }

    public static void load(Context context, ImageView imageView, String url, int placeHolderResId, int errorResId) {
        // The short overloads chain down to the nine-argument load with cross-fade on,
        // DecodeFormat.DEFAULT and no resize.
        load(context, imageView, url, placeHolderResId, errorResId, true);
    }

    public static void load(Context context, ImageView imageView, String url, int placeHolderResId, int errorResId, boolean crossFade) {
        load(context, imageView, url, placeHolderResId, errorResId, crossFade, DecodeFormat.DEFAULT);
    }

    /**
     * 加载图片
     */
    @SuppressLint("CheckResult")
    public static void load(final Context context, final ImageView imageView, final String url, final int placeHolderResId,
                            final int errorResId, final boolean crossFade, DecodeFormat decodeFormat) {
        load(context, imageView, url, placeHolderResId, errorResId, crossFade, decodeFormat, 0, 0);
    }

    @SuppressLint("CheckResult")
    public static void load(final Context context, final ImageView imageView, final String url, final int placeHolderResId,
                            final int errorResId, final boolean canFade, DecodeFormat decodeFormat, int resizeWidth, int resizeHeight) {
        // Options are fixed before the thread dispatch, so the runnable sees the same options
        // whichever thread runs it.
        RequestOptions requestOptions = decodeFormat == DecodeFormat.PREFER_RGB_565
                ? GlideRGB565DecodeUtil.getRequestOption()
                : new RequestOptions();
        requestOptions.priority(Priority.NORMAL).placeholder(placeHolderResId).error(errorResId)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .format(decodeFormat);

        // An override is set when either side is positive. Glide uses an override only when both
        // sides are valid, so (200, 0) still ends up sized by the target view.
        if (resizeWidth > 0 || resizeHeight > 0) {
            requestOptions.override(resizeWidth, resizeHeight);
        }
        Runnable runnable = () -> {
            if (!canLoadImage(context)) {
                return;
            }
            String newUrl = MarketGlideUrl.amendUrlBaseParams(context, url, "IMAGE_LOAD_METHOD_10");
            // A cache hit returns before the consent check, so a preloaded drawable is shown even
            // when network access is not allowed.
            Drawable cache = ComponentImagePreload.Companion.getImageCacheResource(newUrl, -1, -1);
            if (cache != null) {
                imageView.setImageDrawable(cache);
                return;
            }
            if (!UserAgreement.allowConnectNetwork()) {
                // Without network consent the URL is mapped to a bundled drawable resource, which
                // is then loaded with the same options and fade choice.
                int localImageRes = LocalConfigKt.getLocalImageRes(newUrl);
                if (canFade) {
                    Glide.with(context)
                            .load(localImageRes)
                            .apply(requestOptions)
                            .transition(new DrawableTransitionOptions().crossFade())
                            .into(imageView);
                } else {
                    Glide.with(context)
                            .load(localImageRes)
                            .apply(requestOptions)
                            .into(imageView);
                }
                return;
            }
            if (canFade) {
                Glide.with(context)
                        .load(newUrl)
                        .apply(requestOptions)
                        .transition(new DrawableTransitionOptions().crossFade())
                        .into(imageView);
            } else {
                Glide.with(context)
                        .load(newUrl)
                        .apply(requestOptions)
                        .into(imageView);
            }
        };
        // On the main thread the load runs at once on the calling thread; otherwise it is posted
        // through ThreadUtils.runOnMainThread.
        if (Util.isOnMainThread()) {
            runnable.run();
        } else {
            ThreadUtils.runOnMainThread(runnable);
        }
    }

    public static void load(Context context, ImageView imageView, String url, Drawable placeholder, Drawable errorDrawable) {
        // Passing 0 for both sizes means no override, because the next overload requires both to
        // be nonzero.
        load(context, imageView, 0, 0, url, placeholder, errorDrawable);
    }

    public static void load(Context context, ImageView imageView, int width, int height, String url, Drawable placeholder,
            Drawable errorDrawable) {
        if (!canLoadImage(context)) {
            return;
        }
        url = MarketGlideUrl.amendUrlBaseParams(context, url, "IMAGE_LOAD_METHOD_13");
        RequestOptions requestOptions = new RequestOptions()
                .priority(Priority.NORMAL)
                .placeholder(placeholder)
                .error(errorDrawable)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        // Both sides must be nonzero, unlike the nine-argument load above, which overrides when
        // either side is positive. For example, (100, 0) sets no override here.
        if (width != 0 && height != 0) {
            requestOptions.override(width, height);
        }
        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(imageView);
    }

    public static void loadImageBySize(Context context, ImageView imageView, String url, int width, int height,
            int placeHolderResId, int errorResId) {
        if (!canLoadImage(context)) {
            return;
        }
        // The override is set without any check, so Glide decides from the values whether to use
        // it or measure the view.
        RequestOptions requestOptions = new RequestOptions()
                .priority(Priority.NORMAL)
                .placeholder(placeHolderResId)
                .error(errorResId)
                .override(width, height)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        url = MarketGlideUrl.amendUrlBaseParams(context, url, "IMAGE_LOAD_METHOD_14");
        Glide.with(context).load(url).apply(requestOptions).into(imageView);
    }

    public static void loadImageBySize(Context context, ImageView imageView, String url, int width, int height,
            Drawable placeholder, Drawable errorDrawable) {
        if (!canLoadImage(context)) {
            return;
        }
        // ALL caches both the source data and the decoded resource on disk.
        RequestOptions requestOptions = new RequestOptions()
                .priority(Priority.NORMAL)
                .placeholder(placeholder)
                .error(errorDrawable)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        if (width != 0 && height != 0) {
            requestOptions.override(width, height);
        }
        url = MarketGlideUrl.amendUrlBaseParams(context, url, "IMAGE_LOAD_METHOD_15");
        Glide.with(context).load(url).apply(requestOptions).into(imageView);
    }

    /**
     * Fetches the image into Glide's disk cache only. downloadOnly yields the cached File, and
     * nothing is shown. Unlike preloadImage there is no network-consent check.
     */
    public static void cacheImage(final Context context, final String url, final int imageWidth,
            final int imageHeight, RequestOptions requestOptions) {
        DecodeFormat decodeFormat = DeviceUtils.isMiuiLite() ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888;
        if (requestOptions == null) {
            requestOptions = decodeFormat == DecodeFormat.PREFER_RGB_565 ? GlideRGB565DecodeUtil.getRequestOption() : new RequestOptions();
        }
        final RequestOptions finalRequestOptions = requestOptions;
        Runnable runnable = () -> {
            if (!canLoadImage(context)) {
                return;
            }
            String newUrl = MarketGlideUrl.amendUrlBaseParams(context, url, "IMAGE_LOAD_METHOD_12");
            RequestBuilder requestBuilder = Glide.with(context).downloadOnly().load(newUrl)
                    .apply(finalRequestOptions)
                    .format(decodeFormat)
                    .addListener(new RequestListener<File>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    });
            // submit starts the request at the given size. The returned FutureTarget is not kept,
            // so nothing waits for or cancels it.
            requestBuilder.submit(imageWidth, imageHeight);
        };
        if (Util.isOnMainThread()) {
            ThreadUtils.runInAsyncTask(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Warms the disk cache for a corner icon, using the same rewrite through getImageUrl followed
     * by amendUrlBaseParams that loadNativeCornerAppIcon applies.
     */
    public static void cacheNativeCornerAppIcon(final Context context, final String url, int defaultImgWidth,
            int defaultImgHeight, final int cornerRadius, final int borderColor) {
        Runnable runnable = () -> {
            if (!canLoadImage(context)) {
                return;
            }
            String newUrl = getImageUrl(defaultImgWidth, defaultImgHeight, url);
            newUrl = MarketGlideUrl.amendUrlBaseParams(context, newUrl, "IMAGE_LOAD_METHOD_19");
            // The border is 2 px wide in dark mode and 1 px otherwise. The icon loaders below use
            // the same rule.
            int borderWidth = Client.isEnableDarkMode() ? 2 : 1;
            RequestOptions requestOptions = new RequestOptions()
                    .format(DecodeFormat.PREFER_RGB_565)
                    .transform(new CornersTransform.CornerBuilder(cornerRadius).supportRGB565(false).createBorder(borderWidth, borderColor).create());
            Glide.with(context).downloadOnly().load(newUrl)
                    .apply(requestOptions)
                    .addListener(new RequestListener<File>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .submit(defaultImgWidth, defaultImgHeight);
        };
        if (Util.isOnMainThread()) {
            ThreadUtils.runInAsyncTask(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 加载带圆角的大 icon ，支持gif
     */
    public static void loadCornerAppIcon(final Context context, final ImageSwitcher imageSwitcher, String url, final int placeHolderResId, final int errorResId,
            final int cornerRadius, final int borderColor, final boolean isGif, final int playCount) {
        // Runs on the calling thread when that is the main thread and is posted to the main thread
        // otherwise. GIF results go to a custom target that starts playback; others go through
        // ImageSwitcherTarget.
        Runnable runnable = () -> {
            if (!canLoadImage(context)) {
                return;
            }
            String newUrl = MarketGlideUrl.amendUrlBaseParams(context, url, "IMAGE_LOAD_METHOD_16");
            int borderWidth = Client.isEnableDarkMode() ? 2 : 1;
            RequestOptions requestOptions = new RequestOptions()
                    .priority(Priority.IMMEDIATE)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new CornersTransform.CornerBuilder(cornerRadius).createBorder(borderWidth, borderColor).create());

            // A GIF gets a plain cross-fade. A static icon uses a factory with cross-fade enabled,
            // so the placeholder fades out while the icon fades in rather than being drawn
            // underneath it.
            DrawableTransitionOptions transitionOption;
            if (isGif) {
                transitionOption = new DrawableTransitionOptions().crossFade();
            } else {
                DrawableCrossFadeFactory.Builder builder = new DrawableCrossFadeFactory.Builder();
                builder.setCrossFadeEnabled(true);
                transitionOption = DrawableTransitionOptions.withCrossFade(builder.build());
            }
            RequestBuilder mRequestBuilder = Glide.with(context)
                    .load(newUrl)
                    .apply(requestOptions)
                    .placeholder(placeHolderResId)
                    .error(errorResId)
                    .transition(transitionOption)
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    });
            if (isGif) {
                // SimpleTarget's default size is SIZE_ORIGINAL, so the GIF is decoded at full size
                // and handed to onCornerGifResourceReady to start playback.
                mRequestBuilder.into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        onCornerGifResourceReady(resource, imageSwitcher, playCount);
                    }
                });
            } else {
                // Static icons are handed to ImageSwitcherTarget built on the same ImageSwitcher.
                mRequestBuilder.into(new ImageSwitcherTarget(imageSwitcher));
            }
        };
        if (Util.isOnMainThread()) {
            runnable.run();
        } else {
            ThreadUtils.runOnMainThread(runnable);
        }
    }

    /**
     * 加载圆角图片
     */
    public static void loadRoundImage(Context context, final ImageView imageView, String url, final int resId,
            final int cornerRadius) {
        // Loads a bitmap and wraps it in a RoundedBitmapDrawable, with the same resource as
        // placeholder and error image. The radius is in pixels.
        if (!canLoadImage(context)) {
            return;
        }
        url = MarketGlideUrl.amendUrlBaseParams(context, url, "IMAGE_LOAD_METHOD_7");
        RequestOptions requestOptions = new RequestOptions()
                .priority(Priority.IMMEDIATE)
                .placeholder(resId).error(resId)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(context)
                .asBitmap()
                .load(url)
                .apply(requestOptions)
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // The app's Resources are used so the bitmap drawable gets the display
                        // density.
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(AppGlobals
                                .getResources(), resource);
                        circularBitmapDrawable.setCornerRadius(cornerRadius);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    /**
     * 加载带圆角的icon
     */
    public static void loadNativeCornerAppIcon(Context context, ImageView imageView,
                                               int defaultImgWidth, int defaultImgHeight, String url,
                                               final int placeHolderResId, final int errorResId, final int cornerRadius) {
        // In dark mode the border is translucent white; otherwise it is translucent black. The
        // 11-argument overload defaults to 565 support off, playCount -1 and no GIF handling.
        int borderColor = Client.isEnableDarkMode() ? Color.parseColor("#33FFFFFF") : Color.parseColor("#1A000000");
        loadNativeCornerAppIcon(context, imageView, defaultImgWidth, defaultImgHeight, url, placeHolderResId, errorResId, cornerRadius, borderColor, false);
    }

    public static void loadNativeCornerAppIcon(Context context, final ImageView imageView, int defaultImgWidth, int defaultImgHeight, String url,
                                               final int placeHolderResId, final int errorResId, final int cornerRadius, final int borderColor, final boolean supportRGB565) {
        loadNativeCornerAppIcon(context, imageView, defaultImgWidth, defaultImgHeight, url, placeHolderResId, errorResId, cornerRadius, borderColor, supportRGB565, -1, false);
    }

    public static void loadNativeCornerAppIcon(Context context, final ImageView imageView, int defaultImgWidth, int defaultImgHeight, String url,
                                            final int placeHolderResId, final int errorResId, final int cornerRadius,
                                            final int borderColor, final boolean supportRGB565, DrawableTransitionOptions transOption) {
        // These public overloads only fill in defaults. The shorter one passes a null transition,
        // which leaves Glide's default of no animation.
        loadNativeCornerAppIcon(context, imageView, defaultImgWidth, defaultImgHeight, url, placeHolderResId, errorResId,
            cornerRadius, borderColor, supportRGB565, -1, false, transOption);
    }

    public static void loadNativeCornerAppIcon(Context context, final ImageView imageView,
            int defaultImgWidth, int defaultImgHeight, String url,
            final int placeHolderResId, final int errorResId, final int cornerRadius,
            final int borderColor, final boolean supportRGB565, final int playCount, final boolean isGif) {
        loadNativeCornerAppIcon(context, imageView, defaultImgWidth, defaultImgHeight, url, placeHolderResId,
                errorResId, cornerRadius, borderColor, supportRGB565, playCount, isGif, null);
    }

    private static void loadNativeCornerAppIcon(final Context context, final ImageView imageView,
                                                int defaultImgWidth, int defaultImgHeight, String url,
                                                final int placeHolderResId, final int errorResId, final int cornerRadius,
                                                final int borderColor, final boolean supportRGB565, final int playCount,
                                                final boolean isGif, final DrawableTransitionOptions transitionOptions) {
        Runnable runnable = () -> {
            if (!canLoadImage(context)) {
                return;
            }
            // The network-consent check is made inside the runnable, so it reflects the moment the
            // load actually starts.
            int borderWidth = Client.isEnableDarkMode() ? 2 : 1;
            RequestOptions requestOptions = new RequestOptions()
                    .priority(Priority.IMMEDIATE)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .transform(new CornersTransform.CornerBuilder(cornerRadius).supportRGB565(supportRGB565).createBorder(borderWidth, borderColor).create());

            // The icon URL is rewritten for the requested size first and then amended. Rewrite and
            // amendment run even when the request will use a local resource, because LocalConfigKt
            // looks the resource up by the amended URL.
            String newUrl = getImageUrl(defaultImgWidth, defaultImgHeight, url);
            newUrl = MarketGlideUrl.amendUrlBaseParams(context, newUrl, "IMAGE_LOAD_METHOD_17");
            RequestBuilder requestBuilder;
            if (!UserAgreement.allowConnectNetwork()) {
                int localImageRes = LocalConfigKt.getLocalImageRes(newUrl);
                // apply copies only the fields set in requestOptions, so the placeholder set
                // before it and the error set after it both stay in effect.
                requestBuilder = Glide.with(context)
                        .load(localImageRes)
                        .placeholder(placeHolderResId)
                        .apply(requestOptions)
                        .error(errorResId);
            } else {
                requestBuilder = Glide.with(context)
                        .load(newUrl)
                        .placeholder(placeHolderResId)
                        .apply(requestOptions)
                        .error(errorResId);
            }
            // Timing is reported only when GlideTraceEventListener enables reporting for this tag.
            // The start time is taken when the request is built, just before it starts.
            if(GlideTraceEventListener.Companion.bySimpleRequestListenerReport("IMAGE_LOAD_METHOD_17")) {
                requestBuilder = requestBuilder.addListener(getRequestListenerAndUploadImageEvent(SystemClock.elapsedRealtime()));
            }
            if (transitionOptions != null) {
                requestBuilder = requestBuilder.transition(transitionOptions);
            }
            if (isGif) {
                // A GIF goes to a full-size SimpleTarget so that playback and the loop count can
                // be controlled in onNativeGifResourceReady. Glide's normal ImageView handling is
                // skipped for it.
                requestBuilder.into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        onNativeGifResourceReady(imageView, resource, playCount);
                    }
                });
            } else {
                requestBuilder.into(imageView);
            }
        };

        if (Util.isOnMainThread()) {
            runnable.run();
        } else {
            ThreadUtils.runOnMainThread(runnable);
        }
    }

    /**
     * 预加载app的ico，需要增加标题图的放大效果所做的，忽略app的圆角
     */
    public static void preloadNativeCornerAppIcon(final Context context, final String url, int defaultImgWidth,
                                               int defaultImgHeight, final int cornerRadius, final int borderColor,
                                               RequestListener<Drawable> requestListener) {
        // Like preloadImage, this runs in an async task when called on the main thread, but it has no
        // network-consent check.
        Runnable runnable = () -> {
            if (!canLoadImage(context)) {
                return;
            }
            // The transform passes supportRGB565(false) although the format asks for RGB_565, the
            // same combination cacheNativeCornerAppIcon uses.
            int borderWidth = Client.isEnableDarkMode() ? 2 : 1;
            RequestOptions requestOptions = new RequestOptions()
                    .priority(Priority.IMMEDIATE)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .transform(new CornersTransform.CornerBuilder(cornerRadius).supportRGB565(false).createBorder(borderWidth, borderColor).create());
            RequestBuilder requestBuilder;

            String newUrl = getImageUrl(defaultImgWidth, defaultImgHeight, url);
            newUrl = MarketGlideUrl.amendUrlBaseParams(context, newUrl, "IMAGE_LOAD_METHOD_18");
            RequestManager requestManager = Glide.with(context);
            requestBuilder = requestManager
                    .load(newUrl)
                    .apply(requestOptions)
                    .addListener(requestListener);

            // Sized from the default icon dimensions, so both must be positive. A size of 0 or
            // less makes PreloadTarget throw before the request starts.
            PreloadTarget<Drawable> target = PreloadTarget.obtain(requestManager, defaultImgWidth, defaultImgHeight);
            Class cls = RequestBuilder.class;
            ReflectUtils.invokeObjectDeclared(cls, requestBuilder, "into",
                    ReflectUtils.getMethodSignature(Target.class, Target.class, RequestListener.class, Executor.class), target, null, Executors.directExecutor());
        };
        if (Util.isOnMainThread()) {
            ThreadUtils.runInAsyncTask(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Rewrites an image-host URL into a webp variant. For example, host H with url
     * H+"x/AppStore/a.png" at 120×96 gives H+"/webp/l120q80/AppStore/a.png", where the slash is
     * added only if H lacks one. Any URL that does not match the pattern comes back unchanged.
     */
    private static String getImageUrl(int defaultImgWidth, int defaultImgHeight, String url) {
        if(android.text.TextUtils.isEmpty(url)) {
            return url;
        }
        StringBuilder webp = new StringBuilder();
        String subUrl;
        // The image host is tested before the thumbnail host, so a URL matching both is treated as
        // an image-host URL.
        if (url.startsWith(HostConfig.getImageHost())) {
            subUrl = url.replace(HostConfig.getImageHost(), "");
            webp.append(HostConfig.getImageHost());
        } else if (url.startsWith(HostConfig.getImageThumbnail())) {
            subUrl = url.replace(HostConfig.getImageThumbnail(), "");
            webp.append(HostConfig.getImageThumbnail());
        } else {
            return url;
        }

        // A URL equal to the host alone has nothing after it, so it is returned as is.
        if(android.text.TextUtils.isEmpty(subUrl)) {
            return url;
        }

        if (!webp.toString().endsWith("/")) {
            webp.append("/");
        }

        webp.append("webp/");

        // The larger side sets the size segment. When both sides are 0 or less, the segment is
        // left out and only "q80" follows "webp/".
        int max = Math.max(defaultImgWidth, defaultImgHeight);
        if (max > 0) {
            webp.append("l").append(max);
        }

        webp.append("q80");

        // The path is copied from the first "/AppStore/" onward. Anything between the host and
        // that point, such as "x" above, is dropped, and a URL without it is returned unchanged.
        int pathStart = url.indexOf("/AppStore/");
        if (pathStart >= 0 && pathStart < url.length()) {
            String imagePath = url.substring(pathStart);
            webp.append(imagePath);

            String newUrl = webp.toString();
            // HttpUrl.parse returns null for a malformed or non-http(s) result; in that case the
            // original URL is returned.
            if (HttpUrl.parse(newUrl) == null) {
                return url;
            }
            return webp.toString();
        } else {
            return url;
        }
    }

    /**
     * A null ImageSwitcher only skips showing the drawable; a GIF still starts. A playCount of 0
     * or less keeps the loop count the drawable already has.
     */
    private static void onCornerGifResourceReady(Drawable resource, ImageSwitcher imageSwitcher, int playCount) {
        if(imageSwitcher!=null){
            imageSwitcher.setImageDrawable(resource);
        }
        if (resource instanceof GifDrawable) {
            GifDrawable gifDrawable = (GifDrawable) resource;
            if (playCount > 0) {
                gifDrawable.setLoopCount(playCount);
            }
            gifDrawable.start();
        }
    }


    /**
     * When playCount is positive, the end-of-animation callback is registered before the loop
     * count is set and playback starts, so the end of the final loop is not missed.
     */
    private static void onNativeGifResourceReady(final ImageView imageView, Drawable resource, int playCount) {
        if(imageView!=null){
            imageView.setImageDrawable(resource);
        }
        if (resource instanceof GifDrawable) {
            GifDrawable gifDrawable = (GifDrawable) resource;
            if (playCount > 0) {
                registerGifCallBack(imageView, gifDrawable);
                gifDrawable.setLoopCount(playCount);
            }
            gifDrawable.start();
        }
    }

    /**
     * When the animation ends, the view is given the GIF's current frame as a still bitmap. The
     * callback then unregisters itself, so it fires once per registration.
     */
    private static void registerGifCallBack(final ImageView imageView, GifDrawable resource) {
        resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                if(imageView!=null && drawable!=null && drawable instanceof GifDrawable) {
                    GifDrawable gifDrawable = ((GifDrawable)drawable);
                    Bitmap bitmap = ImageUtils.getGifCurrentFrame(gifDrawable);
                    // A null or recycled frame is skipped, and the view keeps the finished
                    // GifDrawable.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        imageView.setImageBitmap(bitmap);
                    }
                    gifDrawable.unregisterAnimationCallback(this);
                }
            }
        });
    }

    /**
     * The default icon is used as both placeholder and error image, and the load goes through the
     * cross-fade path with DecodeFormat.DEFAULT.
     */
    public static void loadAppIcon(Context context, ImageView imageView, String url) {
        loadAppIcon(context, imageView, url, getDefaultIcon(), getDefaultIcon());
    }

    public static int getDefaultIcon() {
        return com.xiaomi.appuniverse.R.drawable.place_holder_icon;
    }

    public static void loadAppIcon(Context context, ImageView imageView, String url, int placeHolderResId,
            int errorResId) {
        // The request follows the five-argument load chain, so it gets that path's main-thread
        // dispatch, preload-cache lookup and local-resource fallback.
        load(context, imageView, url, placeHolderResId, errorResId);
    }

    public static void loadAsDrawable(Context context, String url, CustomTarget<Drawable> target
    ) {
        if (!canLoadImage(context)) {
            return;
        }
        // getUrl runs before amendment, so a relative path is joined to the image host and then
        // amended with this call site's tag.
        String newUrl = MarketGlideUrl.amendUrlBaseParams(context, getUrl(url), "IMAGE_LOAD_METHOD_4");
        Glide.with(getContext(context)).asDrawable().load(newUrl).into(target);
    }

    public static void load(Context context, String url,
        CustomTarget<Bitmap> target) {
        if (!canLoadImage(context)) {
            return;
        }
        // Bitmap counterpart of loadAsDrawable, with the same context handling and URL resolution.
        String newUrl = MarketGlideUrl.amendUrlBaseParams(context, getUrl(url), "IMAGE_LOAD_METHOD_3");
        Glide.with(getContext(context)).asBitmap().load(newUrl).into(target);
    }

    /**
     * A caller-filled holder of sizing hints for the LoadExtraInfo overload of load. All fields
     * start at 0 or false, which means no override and no proportional resize.
     */
    public static class LoadExtraInfo {

        private float overridePercentage;//缩放比例
        private boolean isProportionalLoad;//图片是否按比例缩放
        private int viewWidth;//用来等比算 override 大小
        private int viewHeight;//用来等比算 override 大小

        public int getViewHeight() {
            return viewHeight;
        }

        public int getViewWidth() {
            return viewWidth;
        }

        public boolean isProportionalLoad() {
            return isProportionalLoad;
        }

        public void setOverridePercentage(float overridePercentage) {
            this.overridePercentage = overridePercentage;
        }

        public void setProportionalLoad(boolean proportionalLoad) {
            isProportionalLoad = proportionalLoad;
        }

        public void setViewHeight(int viewHeight) {
            this.viewHeight = viewHeight;
        }

        public void setViewWidth(int viewWidth) {
            this.viewWidth = viewWidth;
        }



        public float getOverridePercentage() {
            return overridePercentage;
        }
    }
}
