package com.xiaomi.appuniverse.common.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.data.networkstats.DataUsageEvent;
import com.xiaomi.appuniverse.provider.MarketFileProvider;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UriUtils;

import java.io.File;
import java.util.Map;

/**
 * One image of the store: its path on the image hosts (or a full url), how it is fetched
 * (thumbnail size), processed (category) and shown (scale type), and where it is cached, on disk
 * (getCacheFile) and in memory (getMemoryCachedBitmap).
 */
public class Image {
    private static final String TAG = "Image";

    /**
     * Told once how a load ended.
     */
    public interface ImageLoadCallback {
        default void onImageLoadSuccessful(Image image) {
        }

        default void onImageLoadFailed(Image image) {
        }

        default void onImageLoadCanceled(Image image) {
        }
    }

    /**
     * Turns the downloaded file into the cached one, for images of one category.
     */
    public interface ImageProcessor {
        boolean processImage(String srcFileName, String dstFileName, Image image);
    }

    /**
     * Makes the drawable a view shows from the cached bitmap, for images of one category.
     */
    public interface ImageDecorator {
        Drawable decorate(Bitmap bitmap, Image image);
    }

    /**
     * The size the image host scales an image to before sending it, as the "webp/…" segment of a
     * thumbnail url (see UriUtils.getImageUrl).
     */
    public static class ThumbnailFormat {
        private final String mFormat;

        private ThumbnailFormat(String format) {
            mFormat = format;
        }

        public static ThumbnailFormat getMaxWidthThumnail(int maxWidth, int quality) {
            return new ThumbnailFormat("webp/w" + maxWidth + "q" + quality);
        }

        public static ThumbnailFormat getMaxHeightThumnail(int maxHeight, int quality) {
            return new ThumbnailFormat("webp/h" + maxHeight + "q" + quality);
        }

        /**
         * Limits the longer side.
         */
        public static ThumbnailFormat getMaxLengthThumnail(int maxLength, int quality) {
            return new ThumbnailFormat("webp/l" + maxLength + "q" + quality);
        }

        public static ThumbnailFormat getMaxWidthHeightThumnail(int maxWidth, int maxHeight, int quality) {
            return new ThumbnailFormat("webp/w" + maxWidth + "h" + maxHeight + "q" + quality);
        }

        @Override
        public String toString() {
            return mFormat;
        }
    }

    // Hosts of relative image paths, as the server last sent them (DataParser).
    private static volatile String sNormalHost = "";
    private static volatile String sThumbnailHost = "";
    private static final Image DEFAULT = new Image("", "");

    private final String mImagePath;
    private final String mExtra;
    private int mCategory = 0;
    private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
    private ThumbnailFormat mThumbnailFormat;
    private int mMinWidth;
    private int mMinHeight;
    private int mWidth;
    private int mHeight;
    private int mMemoryCacheId = 1;
    private boolean mPretreatmentIconStyle = true;
    private Bitmap.Config mBitmapConfig = Bitmap.Config.ARGB_8888;
    private Map<String, String> mDataUsageParams;
    private String mImagePackageName;

    // Filled by the fetcher after a load from the server.
    volatile boolean mLoadFromServer;
    volatile long mFileSize;
    volatile long mLoadTimeLength;

    private Image(String imagePath, String extra) {
        mImagePath = imagePath == null ? "" : imagePath;
        mExtra = extra == null ? "" : extra;
    }

    public static Image get(String imagePath) {
        return get(imagePath, "");
    }

    /**
     * The extra keeps this image apart in the caches from other images of the same path.
     */
    public static Image get(String imagePath, String extra) {
        if (TextUtils.isEmpty(imagePath)) {
            return getDefault();
        }
        return new Image(imagePath, extra);
    }

    /**
     * The image of nothing: it has no url, so loading it always fails.
     */
    public static Image getDefault() {
        return DEFAULT;
    }

    public static void setNormalHost(String host) {
        sNormalHost = host;
    }

    public static void setThumbnailHost(String host) {
        sThumbnailHost = host;
    }

    public boolean isDefault() {
        return TextUtils.isEmpty(mImagePath);
    }

    public String getImagePath() {
        return mImagePath;
    }

    /**
     * A full url is used as it is; a path goes to the thumbnail host when a thumbnail size is set,
     * else to the normal host.
     */
    public String getUrl() {
        if (isDefault()) {
            return "";
        }
        if (UriUtils.isAbsoluteUrl(mImagePath)) {
            return mImagePath;
        }
        if (mThumbnailFormat != null && !TextUtils.isEmpty(sThumbnailHost)) {
            return UriUtils.connect(UriUtils.connect(sThumbnailHost, mThumbnailFormat.toString()), mImagePath);
        }
        return UriUtils.connect(sNormalHost, mImagePath);
    }

    public void setCategory(int category) {
        mCategory = category;
    }

    public int getCategory() {
        return mCategory;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        mScaleType = scaleType;
    }

    public ImageView.ScaleType getScaleType() {
        return mScaleType;
    }

    public void setThumbnailFormat(ThumbnailFormat thumbnailFormat) {
        mThumbnailFormat = thumbnailFormat;
    }

    public void setMinWidth(int minWidth) {
        mMinWidth = minWidth;
    }

    public int getMinWidth() {
        return mMinWidth;
    }

    public void setMinHeight(int minHeight) {
        mMinHeight = minHeight;
    }

    public int getMinHeight() {
        return mMinHeight;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Which memory cache keeps the decoded bitmap; 0 keeps it out of the shared ones' way for
     * large images shown one at a time.
     */
    public void setMemoryCacheId(int memoryCacheId) {
        mMemoryCacheId = memoryCacheId;
    }

    public int getMemoryCacheId() {
        return mMemoryCacheId;
    }

    /**
     * Whether an icon gets the system icon style when it is processed.
     */
    public void setPretreatmentIconStyle(boolean pretreatmentIconStyle) {
        mPretreatmentIconStyle = pretreatmentIconStyle;
    }

    public boolean getPretreatmentIconStyle() {
        return mPretreatmentIconStyle;
    }

    /**
     * The HD icon category (ImageUtils.getHDIcon).
     */
    public boolean isHD() {
        return mCategory == 2;
    }

    public void setBitmapConfig(Bitmap.Config bitmapConfig) {
        mBitmapConfig = bitmapConfig;
    }

    public Bitmap.Config getBitmapConfig() {
        return mBitmapConfig;
    }

    /**
     * Tags the download in the data usage statistics.
     */
    public void setDataUsageParams(Map<String, String> dataUsageParams) {
        mDataUsageParams = dataUsageParams;
    }

    public Map<String, String> getDataUsageParams() {
        return mDataUsageParams;
    }

    /**
     * Marks the image as the desktop icon of this package (ImageFetcher.deleteMiuiModeIcon drops
     * it with the app).
     */
    public void setImagePackageName(String packageName) {
        mImagePackageName = packageName;
    }

    public String getPackageName() {
        return mImagePackageName;
    }

    private boolean isThirdPartyImage() {
        return mDataUsageParams != null
                && DataUsageEvent.VALUE_TRUE.equals(mDataUsageParams.get(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL));
    }

    /**
     * The name of the cached file: the digest of url, extra and category, with a prefix for desktop
     * icons of a package and for images fetched on behalf of other apps.
     */
    String getCacheFileName() {
        String name = Coder.encodeMD5(getUrl() + "#" + mExtra + "#" + mCategory) + ".png";
        if (!TextUtils.isEmpty(mImagePackageName)) {
            return ImageFetcher.MIUI_MODE_ICON_PREFIX + mImagePackageName + "_" + name;
        }
        if (isThirdPartyImage()) {
            return "thirdparty_" + name;
        }
        return name;
    }

    String getMemoryCacheKey() {
        return getCacheFileName();
    }

    public File getCacheFile() {
        return new File(ImageFetcher.getImageFetcher().getImageCacheDir(), getCacheFileName());
    }

    /**
     * The url as a Uri; null for a default image (one without a path).
     */
    public Uri getUrlAsUri() {
        return isDefault() ? null : Uri.parse(getUrl());
    }

    public boolean isLocalFileExists() {
        return !isDefault() && getCacheFile().exists();
    }

    /**
     * A content uri of the cached file that system apps (the launcher) may read; null while it is
     * not cached.
     */
    public Uri getSharedUriForMiui() {
        if (!isLocalFileExists()) {
            return null;
        }
        return MarketFileProvider.getUriForFile(getCacheFile());
    }

    /**
     * A copy of the cached file in the share folder, which any app may be given; null while the
     * image is not cached.
     */
    public File getUniversalSharedFile() {
        if (!isLocalFileExists()) {
            return null;
        }
        File shareDir = new File(AppGlobals.getContext().getCacheDir(), "share_image");
        if (!shareDir.exists() && !shareDir.mkdirs()) {
            Log.e(TAG, "cannot create " + shareDir);
            return null;
        }
        File sharedFile = new File(shareDir, getCacheFileName());
        if (!sharedFile.exists()) {
            FileUtils.copyFile(getCacheFile(), sharedFile);
        }
        return sharedFile.exists() ? sharedFile : null;
    }

    public Bitmap getMemoryCachedBitmap() {
        return BitmapCacheManager.getManager().getMemoryCache(mMemoryCacheId).getCached(getMemoryCacheKey());
    }

    public void removeMemoryCachedBitmap() {
        BitmapCacheManager.getManager().getMemoryCache(mMemoryCacheId).removeCached(getMemoryCacheKey());
    }

    /**
     * Whether the last load of this image went to the server (not to a cache).
     */
    public boolean isLoadFromServer() {
        return mLoadFromServer;
    }

    public long getFileSize() {
        return mFileSize;
    }

    /**
     * Milliseconds the last load from the server took.
     */
    public long getLoadTimeLength() {
        return mLoadTimeLength;
    }

    @Override
    public String toString() {
        return "Image{" + getUrl() + (TextUtils.isEmpty(mExtra) ? "" : ", " + mExtra) + "}";
    }
}
