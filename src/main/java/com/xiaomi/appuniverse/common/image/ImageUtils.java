/*
 * Builds image request descriptors, loads images into views and post-processes bitmaps. Each
 * getter sets an Image's category, scale type and thumbnail bound. The category is an index into
 * two tables of processors and decorators, which getProcessor and getDecorator hand to the loading
 * code. The static initializer fills those tables once from display resources and from a probe for
 * the system icon customizer class. The processors read the sizes, density and corner radii stored
 * at that time. The public load methods choose between a real load and a placeholder. The
 * remaining helpers convert, scale, splice, trim, round, mix, tint and save bitmaps.
 */
package com.xiaomi.appuniverse.common.image;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.util.Util;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.CategoryInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.HostConfig;
import com.xiaomi.appuniverse.model.RecommendationInfo;
import com.xiaomi.appuniverse.util.ActivityUtil;
import com.xiaomi.appuniverse.util.GlideUtil;
import com.xiaomi.appuniverse.util.IOUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ReflectUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.Trace;
import com.xiaomi.appuniverse.util.UiThreadEventChecker;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.launch.ComponentImagePreload;
import com.xiaomi.appuniverse.util.reflect.Method;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;

import miui.content.res.IconCustomizer;

public class ImageUtils {
    private static final String TAG = "ImageUtils";
    /**
     * Indexed by image category, from 0 to 10. A slot left unfilled by initProcessor stays null,
     * and getProcessor returns that null, so images of that category are not processed.
     */
    private static final Image.ImageProcessor[] sImageProcessors;
    /**
     * Indexed like sImageProcessors. Only categories 4, 5 and 6 get a decorator; every other slot
     * is null.
     */
    private static final Image.ImageDecorator[] sImageDecorators;
    /**
     * Resources of the application context, captured at class initialization and reused as the
     * resources for the BitmapDrawable built in IconProcessor.
     */
    private static Resources sSystemResource;
    /**
     * Eight equal values, an x and a y radius for each of the four corners, as RoundRectShape
     * expects. The default RoundCornerDecorator uses the whole array; RecommendGridProcessor uses
     * only element 0.
     */
    private static float[] sRoundRectRadii;
    /**
     * Passed as the second argument of Image.get by getImageWithNoBorder, for requests handled by
     * the trim-border processor.
     */
    public static final String IMAGE_EXTRA_NO_BORDER = "no_border";
    public static final String ORIGINAL_SCREENSHOT = "original_screen_shot";
    /**
     * Longest-side bound for the thumbnail format of full-screen screenshots.
     */
    public static final int IMAGE_MAX_LENGTH = 2100;
    /**
     * Target size of the one-argument scaleBitmap. IconProcessor upscales icons with a side below
     * it.
     */
    private static int sCustomizedIconInnerWidth;
    private static int sCustomizedIconInnerHeight;
    /**
     * Width used to request icon thumbnails. It is taken from the system icon customizer when that
     * class exists, otherwise from the app's customized_icon_size dimension. It is public and
     * non-final, so outside writes change every later icon request.
     */
    public static int sSystemIconCustomizerWidth;
    /**
     * Screen density in dpi. scaleBitmap stamps it on every bitmap it rescales.
     */
    private static int sDensity;
    private static int sScreenShotWidth;
    private static int sScreenShotHeight;
    private static final int ICON_MAX_SCALE = 2;
    /**
     * Set by initProcessor's class probe. When false, IconProcessor passes bitmaps through
     * untouched.
     */
    private static boolean isIconCustomizerSupported;

    static {
        // One slot per image category
        sImageProcessors = new Image.ImageProcessor[11];
        sImageDecorators = new Image.ImageDecorator[11];
        // Must run after both arrays are allocated, because initProcessor writes into them by
        // index.
        ImageUtils.initProcessor();
    }

    /**
     * A null drawable yields null; any other drawable is rasterized and then PNG-encoded in
     * memory.
     */
    public static InputStream drawable2InputStream(Drawable drawable) {
        return drawable == null ? null : ImageUtils.bitmap2InputStream(ImageUtils.drawable2Bitmap(drawable));
    }

    /**
     * PNG is lossless, so the quality of 100 has no effect. The whole encoded image is held in
     * memory as a byte array before the stream is returned. A null bitmap returns null.
     */
    public static InputStream bitmap2InputStream(Bitmap bitmap) {
        if(bitmap != null) {
            ByteArrayOutputStream converter = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, converter);
            return new ByteArrayInputStream(converter.toByteArray());
        }

        return null;
    }

    /**
     * For a BitmapDrawable this returns the drawable's own backing bitmap, so recycling the result
     * also affects the drawable. Other drawables are drawn at their intrinsic size, and
     * createBitmap throws when that size is not positive, for example -1 on drawables without one.
     */
    public static Bitmap drawable2Bitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if(drawable == null) {
            return bitmap;
        }

        if(drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // draw() paints into the drawable's bounds, so the bounds are set to the full canvas
        // first. This overwrites any bounds the caller had set.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Uri getImageUriForShared(Image image) {
        if(image == null) {
            return null;
        }

        return image.getSharedUriForMiui();
    }

    /**
     * Returns a top-to-bottom linear gradient. Either colour equal to -1, which as an ARGB int is
     * opaque white, makes it return null instead.
     */
    public static Drawable createGradientDrawable(int startColor, int endColor) {
        if(startColor != -1 && endColor != -1) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            drawable.setColors(new int[]{startColor, endColor});
            return drawable;
        }

        return null;
    }

    /**
     * Category 8 has no processor or decorator. A thumbnail bound is set only when displayWidth is
     * positive; otherwise the request carries no thumbnail format.
     */
    public static Image getBanner(String imageUrl, int displayWidth) {
        Image image = Image.get(imageUrl);
        image.setCategory(8);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if(displayWidth > 0) {
            image.setThumbnailFormat(Image.ThumbnailFormat.getMaxWidthThumnail(displayWidth, 2));
        }

        return image;
    }

    /**
     * Uses the icon width fixed at class initialization.
     */
    public static Image getIcon(String imageUrl) {
        return ImageUtils.getIcon(imageUrl, ImageUtils.sSystemIconCustomizerWidth);
    }

    /**
     * Category 1 maps to the shared IconProcessor, which later upscales small icons and, when
     * pretreatment is on, applies the icon style.
     */
    private static Image getIcon(String imageUrl, int width) {
        Image image = Image.get(imageUrl);
        image.setCategory(1);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setThumbnailFormat(Image.ThumbnailFormat.getMaxWidthThumnail(width, 2));
        return image;
    }

    /**
     * A null url returns the default image. Otherwise the thumbnail is requested at twice the icon
     * width with pretreatment turned off, so IconProcessor only upscales and skips the icon-style
     * step.
     */
    public static Image getOperateConfigIconImage(String imageUrl) {
        if(imageUrl == null) {
            return Image.getDefault();
        }

        Image image = ImageUtils.getIcon(imageUrl, ImageUtils.sSystemIconCustomizerWidth * 2);
        image.setPretreatmentIconStyle(false);
        return image;
    }

    /**
     * Category 3 goes to RecommendGridProcessor, which reads the stored minWidth as its output
     * width. Category 3 has no decorator because that processor draws the rounded corners itself.
     * A minWidth of 0 or less leaves the thumbnail format unset.
     */
    public static Image getRecommendGrid(String imageUrl, int minWidth) {
        Image image = Image.get(imageUrl);
        image.setCategory(3);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setMinWidth(minWidth);
        if(minWidth > 0) {
            image.setThumbnailFormat(Image.ThumbnailFormat.getMaxWidthThumnail(minWidth, 2));
        }

        return image;
    }

    /**
     * Category 4 has no processor but uses the pad-recommend RoundCornerDecorator, which widens
     * the drawable to minWidth when the bitmap is narrower.
     */
    public static Image getRecommendAccordion(String imageUrl, int minWidth) {
        Image image = Image.get(imageUrl);
        image.setCategory(4);
        image.setScaleType(ImageView.ScaleType.MATRIX);
        image.setMinWidth(minWidth);
        if(minWidth > 0) {
            image.setThumbnailFormat(Image.ThumbnailFormat.getMaxWidthThumnail(minWidth, 2));
        }

        return image;
    }

    /**
     * Landscape screenshot: category 5, bounded by height, processed by ScreenShotProcessor and
     * rounded by the default decorator.
     */
    private static Image getScreenShot(String imageUrl, int maxHeight) {
        Image image= Image.get(imageUrl);
        image.setCategory(5);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if(maxHeight > 0) {
            image.setThumbnailFormat(Image.ThumbnailFormat.getMaxHeightThumnail(maxHeight, 2));
        }

        return image;
    }

    /**
     * Portrait screenshot: category 6. It shares the processor and decorator of category 5 but
     * uses a max-length thumbnail bound.
     */
    private static Image getScreenShotPortrait(String imageUrl, int maxLegth) {
        Image image = Image.get(imageUrl);
        image.setCategory(6);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if(maxLegth > 0) {
            image.setThumbnailFormat(Image.ThumbnailFormat.getMaxLengthThumnail(maxLegth, 2));
        }

        return image;
    }

    /**
     * Passes ORIGINAL_SCREENSHOT as the second argument of Image.get. Category 7 has neither
     * processor nor decorator, so the image is only bounded by IMAGE_MAX_LENGTH and is not
     * rounded.
     */
    public static Image getFullScreenScreenshot(String imageUrl) {
        Image image = Image.get(imageUrl, ORIGINAL_SCREENSHOT);
        image.setThumbnailFormat(Image.ThumbnailFormat.getMaxLengthThumnail(IMAGE_MAX_LENGTH, 2));
        image.setCategory(7);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setMemoryCacheId(0);
        return image;
    }

    /**
     * Runs once from the static initializer. It reads all sizes before the processors are built,
     * because IconProcessor, the default RoundCornerDecorator and ScreenShotProcessor depend on
     * the values stored here. An exception thrown here surfaces as ExceptionInInitializerError on
     * first use of the class.
     */
    private static void initProcessor() {
        Context context = AppGlobals.getContext();
        sSystemResource = context.getResources();
        DisplayMetrics metrics = sSystemResource.getDisplayMetrics();
        sDensity = metrics.densityDpi;

        int largeIconSize = sSystemResource.getDimensionPixelSize(R.dimen.customized_icon_size);
        sCustomizedIconInnerWidth = largeIconSize;
        sCustomizedIconInnerHeight = largeIconSize;
        sScreenShotWidth = sSystemResource.getDimensionPixelSize(R.dimen.screenshot_width);
        sScreenShotHeight = sSystemResource.getDimensionPixelSize(R.dimen.screenshot_height);

        // Without the customizer class icons are requested at the app's own icon size.
        try {
            // The class is probed by name first, so a missing class shows up as a caught
            // ClassNotFoundException instead of a linkage error at the IconCustomizer call.
            Class.forName("miui.content.res.IconCustomizer");
            sSystemIconCustomizerWidth = IconCustomizer.getCustomizedIconWidth();
            isIconCustomizerSupported = true;
        } catch(ClassNotFoundException e) {
            Log.e(TAG, "Can NOT find miui.content.res.IconCustomizer");
            // Without the customizer, icons are requested at the inner icon size, and
            // IconProcessor is disabled through isIconCustomizerSupported.
            sSystemIconCustomizerWidth = largeIconSize;
            isIconCustomizerSupported = false;
        }

        // ImageProcessor.setScreenshotSize validates the dimensions and stores them for
        // ScreenShotProcessor. On rejection, class initialization fails with this exception.
        if(!ImageProcessor.setScreenshotSize(sScreenShotWidth, sScreenShotHeight)) {
            throw new IllegalArgumentException("Invalid screenshot height - " + sScreenShotHeight);
        }

        int roundCornerRadius = sSystemResource.getDimensionPixelSize(R.dimen.round_corner_radius);
        // The radii must be set before the no-argument RoundCornerDecorator is constructed below,
        // because that constructor copies the reference stored in sRoundRectRadii.
        sRoundRectRadii = new float[]{((float)roundCornerRadius), ((float)roundCornerRadius), ((float)roundCornerRadius), ((float)roundCornerRadius), ((float)roundCornerRadius), ((float)roundCornerRadius), ((float)roundCornerRadius), ((float)roundCornerRadius)};
        int padRecommendCornerRadius = sSystemResource.getDimensionPixelSize(R.dimen.round_corner_radius_pad_recommend);
        float[] padRecommendRoundRadii = new float[]{((float)padRecommendCornerRadius), ((float)padRecommendCornerRadius), ((float)padRecommendCornerRadius), ((float)padRecommendCornerRadius), ((float)padRecommendCornerRadius), ((float)padRecommendCornerRadius), ((float)padRecommendCornerRadius), ((float)padRecommendCornerRadius)};
        IconProcessor iconProcessor = new IconProcessor(context);
        ScreenShotProcessor screenShotProcessor = new ScreenShotProcessor();
        RecommendGridProcessor gridProcessor = new RecommendGridProcessor();
        FixedSizeImageProcessor fixSizeProcessor = new FixedSizeImageProcessor();
        ImageUtils.RoundCornerDecorator defaultRoundCornerDecorator = new ImageUtils.RoundCornerDecorator();
        ImageUtils.RoundCornerDecorator padRecommendRoundCornerDecorator = new ImageUtils.RoundCornerDecorator(padRecommendRoundRadii);
        // One IconProcessor instance serves categories 1 and 2, so both share its resource-bitmap
        // cache. Category 10 gets its own trimming subclass.
        ImageUtils.sImageProcessors[1] = iconProcessor;
        ImageUtils.sImageProcessors[2] = iconProcessor;
        ImageUtils.sImageProcessors[3] = gridProcessor;
        ImageUtils.sImageProcessors[5] = screenShotProcessor;
        ImageUtils.sImageProcessors[6] = screenShotProcessor;
        ImageUtils.sImageProcessors[9] = fixSizeProcessor;
        ImageUtils.sImageProcessors[10] = new TrimBorderProcessor(context);
        // Grid images get their corners from RecommendGridProcessor, so no decorator is applied to
        // them.
        ImageUtils.sImageDecorators[3] = null;
        ImageUtils.sImageDecorators[4] = padRecommendRoundCornerDecorator;
        ImageUtils.sImageDecorators[5] = defaultRoundCornerDecorator;
        ImageUtils.sImageDecorators[6] = defaultRoundCornerDecorator;
    }

    /**
     * Reads through a 16 KB buffer. Any exception, including a missing file, is swallowed and
     * yields null, so callers must null-check. Null options decode with defaults.
     */
    public static Bitmap decodeFile(String filename, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        BufferedInputStream in = null;
        FileInputStream fi = null;
        try {
            UiThreadEventChecker.Companion.checkEventIfUiThread();
            fi = new FileInputStream(filename);
            in = new BufferedInputStream(fi, 16384);
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
        } finally {
            try {
                if (fi != null) {
                    fi.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.d(TAG, e.getMessage(), e);
            }
        }
        return bitmap;
    }

    /**
     * Like BitmapFactory.decodeResource, it opens the raw resource with a TypedValue so
     * decodeResourceStream can apply density scaling. Decode exceptions are swallowed and give
     * null. A null result while options carry inBitmap is turned into IllegalArgumentException, so
     * reuse failures are reported rather than silent.
     */
    public static Bitmap decodeResource(Resources resources, int id, Rect outPadding, BitmapFactory.Options opts) {
        Bitmap bm = null;
        InputStream is = null;
        try {
            TypedValue value = new TypedValue();
            is = resources.openRawResource(id, value);
            bm = BitmapFactory.decodeResourceStream(resources, value, is, outPadding, opts);
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        if (bm == null && opts != null && opts.inBitmap != null) {
            throw new IllegalArgumentException("Problem decoding into existing bitmap");
        }
        return bm;
    }

    public static void downloadIcon(AppInfo appInfo) {
        downloadIcon(appInfo,false);
    }

    /**
     * appInfo must not be null. The HD icon is downloaded when either HD check passes, and the
     * method returns early only when both pass. For example, when only isNeedHDImage is true, both
     * the HD download and the normal icon load run.
     */
    public static void downloadIcon(AppInfo appInfo, boolean isFullScreen) {
        String hdIcon = appInfo.hdIcon;
        if (MarketUtils.isNeedHDImage(hdIcon, appInfo.packageName)
                || MarketUtils.isNeedHDImageInMarket(hdIcon, appInfo.packageName)) {
            Image hdVersionImage = getHDIcon(hdIcon);
            ImageDownloader.getInstance().downloadImage(hdVersionImage, null);
        }
        if (MarketUtils.isNeedHDImage(hdIcon, appInfo.packageName)
                && MarketUtils.isNeedHDImageInMarket(hdIcon, appInfo.packageName)) {
            return;
        }
        String iconUrl = appInfo.iconUrl;
        // Full-screen icons are requested at twice the width with pretreatment off; other icons
        // use the normal width and get the icon-style step.
        Image iconImage = ImageUtils.getIcon(iconUrl, isFullScreen ? (ImageUtils.sSystemIconCustomizerWidth * 2) : ImageUtils.sSystemIconCustomizerWidth);
        iconImage.setPretreatmentIconStyle(!isFullScreen);
        ImageLoader.getImageLoader().loadImage(iconImage, null);
    }

    /**
     * Uses only the market HD check; getDefaultIcon uses isNeedHDImage instead.
     */
    public static Image getDefaultIconInMarket(AppInfo appInfo) {
        if(appInfo == null) {
            return Image.getDefault();
        }

        String hdIcon = appInfo.hdIcon;
        if(MarketUtils.isNeedHDImageInMarket(hdIcon, appInfo.packageName)) {
            return ImageUtils.getHDIcon(hdIcon);
        }

        return ImageUtils.getIcon(appInfo.iconUrl);
    }



    public static Image getDefaultIcon(AppInfo appInfo) {
        return getDefaultIcon(appInfo, false);
    }

    /**
     * A null appInfo gives the default image. The HD branch returns a category-2 image with no
     * thumbnail format. Otherwise the icon follows the same full-screen sizing as downloadIcon.
     */
    public static Image getDefaultIcon(AppInfo appInfo, boolean isFullScreen) {
        if (appInfo == null) {
            return Image.getDefault();
        }
        String hdIcon = appInfo.hdIcon;
        if (MarketUtils.isNeedHDImage(hdIcon, appInfo.packageName)) {
            return getHDIcon(hdIcon);
        }
        Image iconImage = getIcon(appInfo.iconUrl, isFullScreen ? (ImageUtils.sSystemIconCustomizerWidth * 2) : ImageUtils.sSystemIconCustomizerWidth);
        iconImage.setPretreatmentIconStyle(!isFullScreen);
        return iconImage;
    }

    /**
     * Category 2 uses the same IconProcessor as ordinary icons, but without a thumbnail bound.
     */
    public static Image getHDIcon(String iconUrl) {
        Image iconImage = Image.get(iconUrl);
        iconImage.setCategory(2);
        iconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return iconImage;
    }

    /**
     * Out-of-range categories return null, as do in-range ones with an empty slot, namely 0, 4, 7
     * and 8.
     */
    public static Image.ImageProcessor getProcessor(int imageType) {
        if (imageType < 0 || imageType >= ImageUtils.sImageProcessors.length) {
            return null;
        }
        return ImageUtils.sImageProcessors[imageType];
    }

    /**
     * Returns null for out-of-range categories and for every category except 4, 5 and 6.
     */
    public static Image.ImageDecorator getDecorator(int imageType) {
        if (imageType < 0 || imageType >= ImageUtils.sImageDecorators.length) {
            return null;
        }
        return ImageUtils.sImageDecorators[imageType];
    }

    /**
     * Looks up a static-style getBuffer(Bitmap) method on a platform BitmapUtil class by
     * reflection. It returns null when the class or the method cannot be found; otherwise it casts
     * whatever the call returns to a byte array.
     */
    private static byte[] getBuffer(Bitmap bitmap) {
        String signature = ReflectUtils.getMethodSignature(byte[].class, Bitmap.class);
        Class<?> cls = ReflectUtils.getClass("miui.graphics.BitmapUtil");
        if (cls == null) {
            return null;
        }
        Method method = ReflectUtils.getMethod(cls, "getBuffer", signature);
        if (method == null) {
            return null;
        }
        return (byte[]) method.invokeObject(cls, null, bitmap);
    }

    /**
     * Scans rows (firstIsHorizontal) or columns, from the start or from the end when reverse is
     * set, for the first line holding a pixel with alpha above 50, and returns its index. Example:
     * 10 rows with visible pixels in rows 2 to 7 give 2 forward and 7 reversed. When nothing is
     * visible it returns height or width forward and -1 reversed. Without a raw buffer it falls
     * back to the full extent.
     */
    private static int getEdgePosition(Bitmap bitmap, boolean firstIsHorizontal, boolean reverse) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = bitmap.getRowBytes();
        byte[] bytes = getBuffer(bitmap);
        if (bytes == null) {
            if (firstIsHorizontal) {
                if (reverse) {
                    return bitmap.getHeight();
                }
                return 0;
            } else if (reverse) {
                return bitmap.getWidth();
            } else {
                return 0;
            }
        }
        // Counters start one step outside the range, so the first increment lands on the first row
        // or column to check.
        int i = reverse ? width : -1;
        int j = reverse ? height : -1;
        int iIncrement = reverse ? -1 : 1;
        int jIncrement = reverse ? -1 : 1;
        while (true) {
            if (firstIsHorizontal) {
                j += jIncrement;
                if (j < 0 || j >= height) {
                    break;
                }
                i = 0;
                while (i < width) {
                    // Reads the fourth byte of each 4-byte pixel in the row-major buffer, indexed
                    // as row times rowBytes plus column times 4 plus 3, and treats that byte as
                    // alpha.
                    if ((bytes[(j * rowBytes) + (i << 2) + 3] & 255) > 50) {
                        break;
                    }
                    i++;
                }
                // Stop at the first row holding a visible pixel
                if (i < width) {
                    break;
                }
            } else {
                i += iIncrement;
                if (i < 0 || i >= width) {
                    break;
                }
                j = 0;
                while (j < height) {
                    if ((bytes[(j * rowBytes) + (i << 2) + 3] & 255) > 50) {
                        break;
                    }
                    j++;
                }
                // Stop at the first column holding a visible pixel
                if (j < height) {
                    break;
                }
            }
        }
        // Only the counter of the scanned axis is meaningful; the other counter was reused for the
        // inner loop.
        if (firstIsHorizontal) {
            return j;
        }
        return i;
    }




    /**
     * Defaults isAutoDownload to true, so the icon is always loaded.
     */
    public static void loadAppIcon(ImageSwitcher imageSwitcher, AppInfo appInfo) {
        loadAppIcon(imageSwitcher, appInfo,true);
    }

    /**
     * Loads when auto-download is on, when image loading is enabled, or when the app is installed
     * locally; otherwise only the placeholder is bound. A dynamic icon url, when configured, is
     * joined to the image host and played the configured number of times through a Glide corner
     * loader with radius 36 and a border.
     */
    public static void loadAppIcon(ImageSwitcher imageSwitcher, AppInfo appInfo, boolean isAutoDownload) {
        if (isAutoDownload || MarketUtils.isNeedLoadImage() || LocalAppManager.getManager().getLocalAppInfo(appInfo.packageName, true) != null) {
            if (MarketUtils.isNeedHDImageInMarket(appInfo.hdIcon, appInfo.packageName)) {
                ImageLoader.getImageLoader().loadHDImage(imageSwitcher, getHDIcon(appInfo.hdIcon), R.drawable.place_holder_icon, appInfo.packageName);
            } else {
                String dynamicIconUrl = appInfo.getDynamicIconByConfig();
                boolean isNeedShowDynamic = !TextUtils.isEmpty(dynamicIconUrl);
                String iconUrl = isNeedShowDynamic ? UriUtils.connect(HostConfig.getImageHost(), dynamicIconUrl) : Image.get(appInfo.iconUrl).getUrl();
                int borderColor = AppGlobals.getResources().getColor(R.color.graph_border, null);
                GlideUtil.loadCornerAppIcon(imageSwitcher.getContext(), imageSwitcher, iconUrl, R.drawable.place_holder_icon, R.drawable.place_holder_icon, 36, borderColor, isNeedShowDynamic, ClientConfig.get().getAppDynamicIconPlayCount());
            }
            return;
        }
        ImageLoader.getImageLoader().bindImagePlaceHolder(imageSwitcher, R.drawable.place_holder_icon);
    }

    /**
     * The category has no package name, so null is passed to the HD check and to the HD loader.
     */
    public static void loadCategoryIcon(ImageSwitcher imageSwitcher, CategoryInfo categoryInfo) {
        if (MarketUtils.isNeedLoadImage()) {
            if (MarketUtils.isNeedHDImageInMarket(categoryInfo.hdIcon, null)) {
                ImageLoader.getImageLoader().loadHDImage(imageSwitcher, getHDIcon(categoryInfo.hdIcon), R.drawable.place_holder_icon, null);
            } else {
                ImageLoader.getImageLoader().loadImage(imageSwitcher, getIcon(categoryInfo.icon), R.drawable.place_holder_icon);
            }
            return;
        }
        ImageLoader.getImageLoader().bindImagePlaceHolder(imageSwitcher, R.drawable.place_holder_icon);
    }

    /**
     * Banners are requested at the full screen width in pixels when loading is enabled.
     */
    public static void loadBanner(ImageSwitcher imageSwitcher, String url, int placeholder) {
        int screenWidth = AppGlobals.getContext().getResources().getDisplayMetrics().widthPixels;
        if (!MarketUtils.isNeedLoadImage()) {
            ImageLoader.getImageLoader().bindImagePlaceHolder(imageSwitcher, placeholder);
        } else {
            ImageLoader.getImageLoader().loadImage(imageSwitcher, getBanner(url, screenWidth), placeholder);
        }
    }

    /**
     * Passes a minWidth of 0, so the request has neither a thumbnail bound nor a minimum width for
     * the decorator to widen to.
     */
    public static void loadRecommendAccordion(ImageSwitcher imageSwitcher, RecommendationInfo recommendationInfo) {
        if (MarketUtils.isNeedLoadImage()) {
            ImageLoader.getImageLoader().loadImage(imageSwitcher, getRecommendAccordion(recommendationInfo.image, 0), R.drawable.place_holder_recommend);
        } else {
            ImageLoader.getImageLoader().bindImagePlaceHolder(imageSwitcher, R.drawable.place_holder_recommend);
        }
    }

    /**
     * The web-view picture replaces the regular image only when both the web-view url and picture
     * are non-empty. The grid width becomes both the thumbnail bound and RecommendGridProcessor's
     * output width.
     */
    public static void loadRecommendGrid(ImageSwitcher imageSwitcher, RecommendationInfo recommendationInfo) {
        if (MarketUtils.isNeedLoadImage()) {
            String imageUrl = recommendationInfo.image;
            if (!TextUtils.isEmpty(recommendationInfo.webviewUrl) && !TextUtils.isEmpty(recommendationInfo.webviewPic)) {
                imageUrl = recommendationInfo.webviewPic;
            }
            int gridWidth = AppGlobals.getContext().getResources().getDimensionPixelSize(R.dimen.collection_grid_width);
            ImageLoader.getImageLoader().loadImage(imageSwitcher, getRecommendGrid(imageUrl, gridWidth), R.drawable.place_holder_recommend);
        } else {
            ImageLoader.getImageLoader().bindImagePlaceHolder(imageSwitcher, R.drawable.place_holder_recommend);
        }
    }

    /**
     * Shows the first screenshot with the standard screenshot placeholder and no forced download.
     */
    public static void loadScreenShot(ImageSwitcher imageSwitcher, AppInfo appInfo) {
        loadScreenShot(imageSwitcher, appInfo, 0, R.drawable.place_holder_screen, false);
    }

    /**
     * The pad screenshot height serves as the thumbnail bound. When the screenshot list is empty,
     * only an error is logged and the switcher keeps whatever it showed before.
     */
    public static void loadScreenShot(ImageSwitcher imageSwitcher, AppInfo appInfo, int index, int pleaseHolder, boolean isAutoDownload) {
        int placeHolderHeight = AppGlobals.getContext().getResources().getDimensionPixelSize(R.dimen.screenshot_height_pad);
        if (MarketUtils.isNeedLoadImage() || isAutoDownload) {
            if (!appInfo.screenShot.isEmpty()) {
                ImageLoader.getImageLoader().loadImage(imageSwitcher, getScreenShot(appInfo, index, placeHolderHeight), pleaseHolder);
            } else {
                Log.e(TAG, "No Screenshot for app id - " + appInfo.appId);
            }
        } else {
            ImageLoader.getImageLoader().bindImagePlaceHolder(imageSwitcher, pleaseHolder);
        }
    }

    /**
     * An index outside the list, or missing data, gives the default image. A suitableType of 0 or
     * 2 selects the portrait request; any other value selects landscape.
     */
    private static Image getScreenShot(AppInfo appInfo, int index, int placeHolderHeight) {
        if (appInfo == null || appInfo.screenShot == null || index < 0 || index >= appInfo.screenShot.size()) {
            return Image.getDefault();
        }
        int resolution = appInfo.suitableType;
        boolean isPortrait = resolution == 0 || resolution == 2;
        String imageUrl = appInfo.screenShot.get(index);
        return isPortrait ? getScreenShotPortrait(imageUrl, placeHolderHeight) : getScreenShot(imageUrl, placeHolderHeight);
    }

    /**
     * Uses the same icon request as getIcon(url), gated by the global image-loading switch.
     */
    public static void loadIcon(ImageSwitcher imageSwitcher, String url) {
        if (MarketUtils.isNeedLoadImage()) {
            Image iconImage = getIcon(url);
            ImageLoader.getImageLoader().loadImage(imageSwitcher, iconImage, R.drawable.place_holder_icon);
       } else {
            ImageLoader.getImageLoader().bindImagePlaceHolder(imageSwitcher, R.drawable.place_holder_icon);
        }
    }

    /**
     * Ignores null and already-recycled bitmaps, so it can be called on the same bitmap more than
     * once.
     */
    public static void safeRecycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Writes the bitmap as PNG. Any failure, whether opening the file, compressing or flushing,
     * returns false and deletes outputFile, so a partial file is not left behind.
     */
    public static boolean saveBitmap(Bitmap bitmap, File outputFile) {
        UiThreadEventChecker.Companion.checkEventIfUiThread();
        BufferedOutputStream bos = null;
        boolean res = false;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(outputFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (bos != null) {
            res = bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            try {
                bos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                res = false;
            } finally {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!res) {
            Log.e(TAG, "tryProcessImage error, remove the input and output file.");
            outputFile.delete();
        }
        return res;
    }

    /**
     * Scales to the customized inner icon size.
     */
    public static Bitmap scaleBitmap(Bitmap src) {
        return scaleBitmap(src, sCustomizedIconInnerWidth, sCustomizedIconInnerHeight);
    }

    /**
     * Returns src itself when it is null or already the target size; otherwise it returns a new
     * scaled bitmap stamped with sDensity. The caller keeps ownership of src, which is not
     * recycled here.
     */
    public static Bitmap scaleBitmap(Bitmap src, int dstWidth, int dstHeight) {
        Trace.beginSection("scaleBitmap");
        Bitmap bitmap = src;
        try {
            if (src != null && (src.getWidth() != dstWidth || src.getHeight() != dstHeight)) {
                // Example: 400x400 to 100x100 gives min(4, 4) + 0.1 = 4.1, so a blur of radius 3
                // runs first. 190x190 to 100x100 gives 2.0, so radius 1. 150x150 gives 1.6, so no
                // blur.
                float scale = Math.min((float) src.getWidth() / dstWidth, (float) src.getHeight() / dstHeight) + 0.1f;
                if (scale >= 2.0f && src.getConfig() == Bitmap.Config.ARGB_8888) {
                    bitmap = com.xiaomi.appuniverse.util.miuisdk.BitmapFactory.fastBlur(bitmap, ((int) scale) - 1);
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
                bitmap.setDensity(sDensity);
            }
        } finally {
            Trace.endSection();
        }

        return bitmap;
    }

    /**
     * Joins up to max bitmaps left to right, each pair separated by margin. A max above the list
     * size is clamped to it. A null entry after the first is skipped. A null first entry makes the
     * result null. A single bitmap is returned as is.
     */
    public static Bitmap spliceHorizontal(List<Bitmap> list, int max,int margin) {
        if (list == null || list.size() == 0) {
            return null;
        }
        if (list.size() <= max) {
            max = list.size();
        }
        Bitmap cur = list.get(0);
        for(int i = 0; i < max - 1; i ++){
            if (cur != null && list.get(i + 1) != null) {
                cur = spliceHorizontal(cur, list.get(i + 1),margin);
            }
        }
        return cur;
    }

    /**
     * Output height is the left height, or the right height when the left is 0. The right image is
     * scaled proportionally to that height and given a slot maxHeight wide. Example: left 100x50,
     * right 40x40, margin 8 give scale 1.25, right 50x50, result 158x50, right drawn at x 108.
     */
    public static Bitmap spliceHorizontal(Bitmap left, Bitmap right,int margin) {
        int lh = left.getHeight();
        int rh = right.getHeight();
        int maxHeight = lh == 0 ? rh : lh;
        int w = left.getWidth() + maxHeight ;
        if (rh != 0 && rh != maxHeight) {
            float sf = (maxHeight * 1.0f) / rh;
            Matrix matrix = new Matrix();
            matrix.postScale(sf, sf);
            right = Bitmap.createBitmap(right, 0, 0, right.getWidth(), right.getHeight(), matrix, false);
        }
        Canvas canvas = new Canvas();
        Bitmap result = Bitmap.createBitmap(w+margin, maxHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(result);
        canvas.drawBitmap(left, 0.0f, 0.0f, null);
        canvas.drawBitmap(right, (float) (left.getWidth()+margin), 0.0f, null);
        return result;
    }

    /**
     * Stretches the bitmap to width x height, independently on each axis, then renders it through
     * a RoundedBitmapDrawable with the given corner radius into a new bitmap. A zero-sized input
     * is returned unchanged.
     */
    public static Bitmap getRoundBitmap(Bitmap bitmap, int width, int height, int radius) {
        if (bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
            float scaleX = width * 1.0f / bitmap.getWidth();
            float scaleY = height * 1.0f / bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(AppGlobals.getResources(), scaledBitmap);
            roundedDrawable.setCornerRadius(radius);
            roundedDrawable.setAntiAlias(true);
            // RoundedBitmapDrawable is not a BitmapDrawable, so drawable2Bitmap rasterizes it at
            // its intrinsic size, which is the scaled bitmap's size.
            bitmap = drawable2Bitmap(roundedDrawable);
        }
        return bitmap;
    }

    /**
     * Crops to the bounds of pixels with alpha above 50, leaving a 1-pixel transparent margin on
     * the top and left. The input bitmap is recycled, so callers must not use it afterwards. A
     * null input returns null.
     */
    public static Bitmap trimBitmap(Bitmap bitmap) {
        if(bitmap == null) {
            return null;
        }

        int top = ImageUtils.getEdgePosition(bitmap, true, false);
        int bottom = ImageUtils.getEdgePosition(bitmap, true, true);
        int left = ImageUtils.getEdgePosition(bitmap, false, false);
        int trimmedWidth = ImageUtils.getEdgePosition(bitmap, false, true) - left;
        int trimmedHeight = bottom - top;
        int maxSide;
        int minSide;
        if(trimmedWidth > trimmedHeight) {
            maxSide = trimmedWidth;
            minSide = trimmedHeight;
        } else {
            minSide = trimmedWidth;
            maxSide = trimmedHeight;
        }

        // Example: 100x100 with visible rows 10 to 89 and columns 20 to 79 gives a 59x79 trim and
        // a 62x82 result. The bitmap is drawn at (-19, -9), so source pixel (20, 10) lands at (1,
        // 1).
        Bitmap result = Bitmap.createBitmap(trimmedWidth + 3, trimmedHeight + 3, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if(maxSide == trimmedHeight) {
            int offset = (maxSide - minSide) / 2;
        }

        if(maxSide == trimmedWidth) {
            int offset = (maxSide - minSide) / 2;
        }

        canvas.drawBitmap(bitmap, ((float)(-left + 1)), ((float)(-top + 1)), null);
        bitmap.recycle();
        return result;
    }

    /**
     * Uses a default corner radius of 42.
     */
    public static void loadNativeAppIcon(ImageView imageView, int widthDp, int heightDp, AppInfo appInfo, String url, String key, int color) {
        loadNativeAppIcon(imageView, widthDp, heightDp, appInfo,url, key, 42, color);
    }

    /**
     * Does nothing when either the view or appInfo is null.
     */
    public static void loadNativeAppIcon(ImageView imageView, int widthDp, int heightDp, AppInfo appInfo,String url, String paramKey, int radius, int color) {
        if (imageView != null && appInfo!= null) {
            String imageUrl = getIconUrl(appInfo, url, paramKey);
            loadNativeAppIcon(imageView, widthDp, heightDp, imageUrl, radius, color,appInfo.isNeedShowDynamicIcon());
        }
    }

    /**
     * An absolute icon url is used unchanged. A relative one goes through getFinalIconUrl, with
     * paramKey passed as the host for any dynamic icon.
     */
    public static String getIconUrl(AppInfo appInfo, String url, String paramKey) {
        boolean isAbsoluteUrl = UriUtils.isAbsoluteUrl(appInfo.iconUrl);
        String dynamicIconUrl;
        if (!isAbsoluteUrl) {
            dynamicIconUrl = appInfo.getDynamicIconByConfig();
            return getFinalIconUrl(dynamicIconUrl, appInfo.iconUrl, url, paramKey);
        }else{
            return appInfo.iconUrl;
        }
    }

    /**
     * A configured dynamic icon wins and is joined to baseUrl, or to the image host when baseUrl
     * is empty. Without one, an empty url falls back to the Image url of iconUrl; otherwise
     * UriUtils builds the url from url and iconUrl.
     */
    public static String getFinalIconUrl(String dynamicUrl, String iconUrl, String url, String baseUrl) {
        if (TextUtils.isEmpty(dynamicUrl)) {
            return TextUtils.isEmpty(url) ? Image.get(iconUrl).getUrl() : UriUtils.getImageUrl(url, iconUrl, -1, -1, 100);
        } else {
            String host = TextUtils.isEmpty(baseUrl) ? HostConfig.getImageHost() : baseUrl;
            return UriUtils.connect(host, dynamicUrl);
        }
    }

    public static void loadNativeAppIcon(ImageView imageView, int widthDp, int heightDp, String url, int radius, int color) {
        loadNativeAppIcon(imageView, widthDp, heightDp, url, radius, color, false);
    }

    /**
     * A drawable preloaded for this url and size is used directly, skipping Glide. Otherwise Glide
     * loads the rounded icon with the given radius and border colour and the configured play
     * count.
     */
    public static void loadNativeAppIcon(ImageView view, int widthDp, int heightDp, String url, int radius, int color, boolean isTouchShowDynamicIcon) {
        Drawable cache = ComponentImagePreload.Companion.getImageCacheResource(url, widthDp, heightDp);
        if (cache != null) {
            // Views must be touched on the main thread, so the cached drawable is set immediately
            // there or posted to it from any other thread.
            Runnable runnable = () -> view.setImageDrawable(cache);
            if (Util.isOnMainThread()) {
                runnable.run();
                return;
            } else {
                ThreadUtils.runOnMainThread(runnable);
                return;
            }
        }
        int playCount = ClientConfig.get().getAppDynamicIconPlayCount();
        GlideUtil.loadNativeCornerAppIcon(view.getContext(), view, widthDp, heightDp, url, R.drawable.place_holder_icon, R.drawable.place_holder_icon, radius, color, false, playCount, isTouchShowDynamicIcon);
    }



    /**
     * Returns true only to signal that the download started; success or failure is reported later
     * by toast. An empty url or a finished activity returns false and does nothing. The Glide
     * request is tied to the activity.
     */
    public static Boolean saveBitmap2Gallery(Activity activity, String url, String title) {
        if (!com.xiaomi.appuniverse.util.TextUtils.isEmpty(url) && !ActivityUtil.isActivityFinished(activity)) {
            Glide.with(activity).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    MarketApp.showToastWithAppContext(R.string.save_to_gallery_fail, 0);
                }

                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    ImageUtils.saveBitmap2Gallery(bitmap, title);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Runs off the main thread. On Android Q and later a new MediaStore image row is inserted and
     * the bitmap is written to it as JPEG at quality 100. Earlier versions use insertImage with
     * fileName as the title. A null uri, a null stream or an empty insert result shows the failure
     * toast and returns before the success toast.
     */
    public static void saveBitmap2Gallery(Bitmap bitmap, String fileName) {
        ThreadUtils.runInAsyncTask(() ->{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = AppGlobals.getContentResolver();
                ContentValues values = new ContentValues();
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    MarketApp.showToastWithAppContext(R.string.save_to_gallery_fail, 0);
                    return;
                }
                OutputStream os = null;
                try {
                    os = AppGlobals.getContentResolver().openOutputStream(uri);
                    if (os != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    } else {
                        MarketApp.showToastWithAppContext(R.string.save_to_gallery_fail, 0);
                        return;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(os);
                }
            } else {
                String state = MediaStore.Images.Media.insertImage(AppGlobals.getContentResolver(), bitmap, fileName, "");
                if (TextUtils.isEmpty(state)) {
                    MarketApp.showToastWithAppContext(R.string.save_to_gallery_fail, 0);
                    return;
                }
            }
            MarketApp.showToastWithAppContext(R.string.save_to_gallery_success, 0);
        });
    }



    /**
     * Category 10 is handled by TrimBorderProcessor, so the icon is styled and then trimmed to its
     * visible bounds. It is requested at the normal icon width.
     */
    public static Image getImageWithNoBorder(String image){
        Image ImageWithNoBorder = Image.get(image,ImageUtils.IMAGE_EXTRA_NO_BORDER);
        ImageWithNoBorder.setCategory(10);
        ImageWithNoBorder.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int displayWidth = sSystemIconCustomizerWidth;
        ImageWithNoBorder.setThumbnailFormat(Image.ThumbnailFormat.getMaxWidthThumnail(displayWidth,2));
        return ImageWithNoBorder;
    }

    /**
     * Draws bMain at the origin on a canvas enlarged by the offsets, then draws bExtra scaled by
     * squareSize at its bottom-right corner using the given blend mode. Example: main 100x100,
     * extra 20x20, squareSize 1.5 and offsets 5 give a 105x105 canvas with a 30x30 overlay at (75,
     * 75). A null input returns null.
     */
    public static Bitmap mixBitmap(Bitmap bMain, Bitmap bExtra,float squareSize,int offsetX,int offsetY ,PorterDuff.Mode mode) {
        if (bMain == null || bExtra == null) {
            return null;
        }
        int extraWidth = bExtra.getWidth();
        int extraHeight = bExtra.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(squareSize, squareSize,0,0); //长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(bExtra,0,0,extraWidth,extraHeight,matrix,true);

        Bitmap mixBitmap = Bitmap.createBitmap(bMain.getWidth() + offsetX, bMain.getHeight() + offsetY, bMain.getConfig());
        Canvas canvas =  new Canvas(mixBitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bMain,0f,0f, paint);
        paint.setXfermode(new PorterDuffXfermode(mode));
        canvas.drawBitmap(resizeBmp, bMain.getWidth() - resizeBmp.getWidth()+ offsetX, bMain.getHeight()-  resizeBmp.getHeight() + offsetY, paint);
        return mixBitmap;
    }

    /**
     * Builds an image request for the given size.
     */
    public static Image getImageWithSize(String image,int width,int height){
        // Only when both sides are positive does the request get category 9, the fixed-size
        // processor, with an exact width and height. With only one positive side it gets just a
        // thumbnail bound on that side, and with neither it gets nothing.
        Image imageWithSize = Image.get(image,width+"_"+height);
        if(width > 0 && height > 0){
            imageWithSize.setWidth(width);
            imageWithSize.setHeight(height);
            imageWithSize.setCategory(9);
            imageWithSize.setThumbnailFormat(Image.ThumbnailFormat.getMaxWidthHeightThumnail(width,height,2));
        }else if(width>0){
            imageWithSize.setThumbnailFormat(Image.ThumbnailFormat.getMaxWidthThumnail(width,2));
        }else if(height>0){
            imageWithSize.setThumbnailFormat(Image.ThumbnailFormat.getMaxHeightThumnail(height,2));
        }
        return imageWithSize;
    }

    /**
     * Applies the tint without mutate(), unlike tintDrawableMutate.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, colors);
        return wrappedDrawable;
    }

    /**
     * Mutate a copy of the drawable before tinting.
     */
    public static Drawable tintDrawableMutate(Drawable drawable, ColorStateList colors) {
        // Builds a fresh instance from the constant state, when there is one, and mutates it, so
        // the tint is not shared with other drawables loaded from the same resource.
        Drawable.ConstantState state = drawable.getConstantState();
        if (state != null) {
            drawable = state.newDrawable();
        }
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        Drawable mutatedDrawable = wrappedDrawable.mutate();
        DrawableCompat.setTintList(mutatedDrawable, colors);
        return mutatedDrawable;
    }

    /**
     * To Get gif current frame.
     *
     */
    public static Bitmap getGifCurrentFrame(GifDrawable gifDrawable) {
        // Reads Glide's internal frame loader through reflection on the field name "frameLoader"
        // and the method "getCurrentFrame". Every failure, including the explicit null checks, is
        // logged at debug level and gives null, as does a null frame.
        try {
            if (gifDrawable == null) {
                throw new NullPointerException("GifDrawable is null");
            }
            Drawable.ConstantState state = gifDrawable.getConstantState();
            if (state == null) {
                throw new NullPointerException("GifState is null");
            }
            Field frameLoaderFiled = state.getClass().getDeclaredField("frameLoader");
            frameLoaderFiled.setAccessible(true);
            Object gifFrameLoader = frameLoaderFiled.get(state);
            if (gifFrameLoader == null) {
                throw new NullPointerException("GifFrameLoader is null");
            }
            java.lang.reflect.Method getCurrentFrameMethod = gifFrameLoader.getClass().getDeclaredMethod("getCurrentFrame");
            getCurrentFrameMethod.setAccessible(true);
            Bitmap frame = (Bitmap) getCurrentFrameMethod.invoke(gifFrameLoader);
            if (frame != null) {
                return Bitmap.createBitmap(frame);
            }
        } catch (Exception e) {
            Log.d(TAG, "Get gif current frame failed, " + e);
        }
        return null;
    }

    /**
     * Shared by categories 1 and 2. The static cache is memory cache 0 of BitmapCacheManager and
     * holds the decoded style resources across all instances, including the trim-border subclass.
     */
    private static class IconProcessor implements Image.ImageProcessor {
        private static BitmapCacheManager.BitmapCacheInterface sCache;
        private Context mContext;

        static {
            IconProcessor.sCache = BitmapCacheManager.getManager().getMemoryCache(0);
        }

        public IconProcessor(Context context) {
            super();
            this.mContext = context;
        }

        /**
         * The key is "res-" followed by the decimal resource id. A missing or recycled entry is
         * decoded again and scaled to the customizer width, unless that width is negative, in
         * which case it is stored unscaled.
         */
        private Bitmap getCustomizerBitmap(int resId) {
            String key = String.format("res-%d", Integer.valueOf(resId));
            Bitmap cached = IconProcessor.sCache.getCached(key);
            if(cached == null ||cached.isRecycled()) {
                Bitmap bitmap = BitmapFactory.decodeResource(this.mContext.getResources(), resId);
                int scaleW = ImageUtils.sSystemIconCustomizerWidth;
                cached = scaleW < 0 ? bitmap : ImageUtils.scaleBitmap(bitmap, scaleW, scaleW);
                IconProcessor.sCache.putCached(key, cached);
            }

            return cached;
        }

        /**
         * Without the customizer the bitmap passes through unchanged. Otherwise an icon with a
         * positive side below the inner size is upscaled. Example: inner size 100 and an 80x80
         * icon give 100x100. When pretreatment is on, the mask, background, pattern and border
         * resources are combined with the icon; a null styled result keeps the scaled bitmap.
         */
        public Bitmap processImage(Bitmap bitmap, Image image) {
            if(!ImageUtils.isIconCustomizerSupported) {
                return bitmap;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if((height > 0 && height < ImageUtils.sCustomizedIconInnerHeight) || (width > 0 && width < ImageUtils.sCustomizedIconInnerWidth)) {
                bitmap = ImageUtils.scaleBitmap(bitmap);
            }

            if(image.getPretreatmentIconStyle()) {

                BitmapDrawable iconStyleDrawable = IconCustomizer.generateIconStyleDrawable(new BitmapDrawable(ImageUtils.sSystemResource, bitmap),getCustomizerBitmap(R.drawable.icon_mask), getCustomizerBitmap(R.drawable.icon_background), getCustomizerBitmap(R.drawable.icon_pattern), getCustomizerBitmap(R.drawable.icon_border), image.isHD());
                if(iconStyleDrawable != null) {
                    bitmap = iconStyleDrawable.getBitmap();
                }
            }
            return bitmap;
        }

        /**
         * Decodes the file, styles it through processImage (an overridden version in a subclass
         * runs instead) and saves it to dstFileName. When saving fails, the source file is deleted
         * too. Any exception gives false.
         */
        public boolean processImage(String srcFileName, String dstFileName, Image img) {
            boolean bResult = true;
            FileInputStream fis = null;
            Bitmap targetBitmap = null;
            Bitmap srcBitmap = null;

            try {
                File srcFile = new File(srcFileName);
                fis = new FileInputStream(srcFile);
                srcBitmap = BitmapFactory.decodeStream(fis);
                targetBitmap = this.processImage(srcBitmap, img);
                bResult = ImageUtils.saveBitmap(targetBitmap, new File(dstFileName));
                if(!bResult) {
                    srcFile.delete();
                }
            } catch(Exception e) {
                return false;
            }finally {
                // Both bitmaps are recycled even when they are the same object; safeRecycle skips
                // one that is already recycled.
                ImageUtils.safeRecycle(targetBitmap);
                ImageUtils.safeRecycle(srcBitmap);
                if(fis != null) {
                    try {
                        fis.close();
                    } catch(IOException e) {
                        Log.e(TAG, "IOException: " + e);
                    }
                }
            }

            return bResult;
        }
    }
    /**
     * Used for category 9. It scales the decoded file to the Image's exact width and height,
     * changing the aspect ratio if needed, then saves it. Only an exception from saving makes it
     * return false.
     */
    private static class FixedSizeImageProcessor implements Image.ImageProcessor {
        FixedSizeImageProcessor() {
            super();
        }

        public boolean processImage(String srcFileName, String dstFileName, Image img) {
            Bitmap originBitmap = ImageUtils.decodeFile(srcFileName, null);
            Bitmap scaleBitmap = ImageUtils.scaleBitmap(originBitmap, img.getWidth(), img.getHeight());
            try{
                ImageUtils.saveBitmap(scaleBitmap, new File(dstFileName));
            }catch (Exception e){
                Log.e(ImageUtils.TAG, "Exception when process fixed size image : " + e);
                return false;
            }finally {
                ImageUtils.safeRecycle(originBitmap);
                ImageUtils.safeRecycle(scaleBitmap);
            }
            return true;
        }
    }
    /**
     * Output size is the Image's min width and height, falling back to the source size for any
     * side of 0 or less. Example: minWidth 300, minHeight 0 and a 600x400 source give 300x400,
     * with the source stretched into it. A failed save deletes the source file.
     */
    public static class RecommendGridProcessor implements Image.ImageProcessor {


        public boolean processImage(String srcFileName, String dstFileName, Image imageInfo) {
            boolean save = true;
            Bitmap targerBitmap = null;
            Bitmap originBitmap = null;
            FileInputStream fis = null;

            try {
                File fileSrc = new File(srcFileName);
                fis = new FileInputStream(fileSrc);
                originBitmap = BitmapFactory.decodeStream(fis);
                int originWidth = originBitmap.getWidth();
                int originHeight = originBitmap.getHeight();
                int alphaWidth = imageInfo.getMinWidth();
                int alphaHeight = imageInfo.getMinHeight();
                alphaWidth = alphaWidth <= 0 ? originWidth : alphaWidth;
                alphaHeight = alphaHeight <= 0 ? originHeight : alphaHeight;
                targerBitmap = Bitmap.createBitmap(alphaWidth, alphaHeight, Bitmap.Config.ARGB_8888);
                Rect originRect = new Rect(0, 0, originWidth, originHeight);
                RectF targetRect = new RectF(0, 0, targerBitmap.getWidth(), targerBitmap.getHeight());
                Paint paint = new Paint();
                paint.setDither(true);
                paint.setAntiAlias(true);
                Canvas canvas = new Canvas(targerBitmap);
                // Paints an opaque rounded rectangle using element 0 of the radii for both x and
                // y, as the mask for the next draw.
                canvas.drawRoundRect(targetRect, sRoundRectRadii[0], sRoundRectRadii[0], paint);
                // SRC_IN keeps the source pixels only where the rounded rectangle already has
                // alpha, which clips the image to rounded corners.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(originBitmap, originRect, targetRect, paint);
                save = ImageUtils.saveBitmap(targerBitmap, new File(dstFileName));
                if (!save) {
                    fileSrc.delete();
                }
            } catch (Exception e) {
                Log.e(ImageUtils.TAG, "Exception: " + e);
                return false;
            } finally {
                ImageUtils.safeRecycle(originBitmap);
                ImageUtils.safeRecycle(targerBitmap);
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.e(ImageUtils.TAG, "IOException: " + e);
                    }
                }
            }
            return save;
        }
    }

    /**
     * Returns a ShapeDrawable whose rounded shape is filled by a repeating shader over the bitmap.
     * When the bitmap is smaller than the Image's minimums, the drawable is enlarged and the
     * shader tiles. Example: a 200x100 bitmap with minWidth 300 gives a 300x100 drawable whose
     * last 100 columns repeat the bitmap's start. A null, recycled or empty bitmap gives null.
     */
    private static class RoundCornerDecorator implements Image.ImageDecorator {
        private float[] mRoundRectRadii;
        public RoundCornerDecorator() {
            super();
            // Holds the shared static array by reference, so it must be built after initProcessor
            // has assigned sRoundRectRadii.
            this.mRoundRectRadii = ImageUtils.sRoundRectRadii;
        }

        public  RoundCornerDecorator(float[] roundRectRadii) {
            super();
            this.mRoundRectRadii = roundRectRadii;
        }

        public Drawable decorate(Bitmap bitmap, Image image) {
            int resultWidth;
            int resultHeight;
            Drawable drawable = null;
            if(bitmap == null ||bitmap.isRecycled()) {
                Log.e(ImageUtils.TAG, "Invalid bitmap for RoundCornerDecorator");
                return drawable;
            }

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            if(bitmapWidth <= 0 || bitmapHeight <= 0) {
                Log.e(ImageUtils.TAG, "Invalid bitmap size for RoundCornerDecorator");
                return drawable;
            }

            int minWidth = image.getMinWidth();
            if(minWidth > 0 && bitmapWidth < minWidth) {
                resultWidth = minWidth;
            }else {
                resultWidth = bitmapWidth;
            }

            int minHeight = image.getMinHeight();
            if(minHeight > 0 && bitmapHeight < minHeight) {
                resultHeight = minHeight;
            }else {
                resultHeight = bitmapHeight;
            }

            RoundRectShape shape = new RoundRectShape(this.mRoundRectRadii, null, null);
            Shader.TileMode mode = Shader.TileMode.REPEAT;
            BitmapShader shader = new BitmapShader(bitmap, mode, mode);
            ShapeDrawable result = new ShapeDrawable(shape);
            Paint paint = result.getPaint();
            paint.setShader(shader);
            result.setBounds(0, 0, resultWidth, resultHeight);
            result.setIntrinsicWidth(resultWidth);
            result.setIntrinsicHeight(resultHeight);
            return result;
        }
    }

    /**
     * Styles the icon like IconProcessor and then trims it. trimBitmap recycles the styled bitmap,
     * which is the caller's own bitmap whenever styling returned it unchanged. The inherited
     * file-based processImage calls this override.
     */
    private static class TrimBorderProcessor extends  IconProcessor{
        public TrimBorderProcessor(Context context) {
            super(context);
        }

        public Bitmap processImage(Bitmap bitmap, Image image) {
            return ImageUtils.trimBitmap(super.processImage(bitmap,image));
        }
    }
    /**
     * Used for categories 5 and 6. It delegates to ImageProcessor.processImage, which works with
     * the screenshot size registered in initProcessor.
     */
    public static class ScreenShotProcessor implements Image.ImageProcessor {
        ScreenShotProcessor() {
            super();
        }
        public boolean processImage(String srcFileName, String dstFileName, Image img) {
            return ImageProcessor.processImage(srcFileName, dstFileName);
        }
    }
}
