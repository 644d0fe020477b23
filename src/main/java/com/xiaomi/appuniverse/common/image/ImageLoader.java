package com.xiaomi.appuniverse.common.image;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images in views: the placeholder first, the image once it is fetched and decoded
 * (ImageFetcher), shaped by the category's decorator. A view shows only the image last asked for
 * it; a load that was overtaken or cancelled is reported as cancelled.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final ImageLoader sInstance = new ImageLoader();

    // The image each view waits for; views are held weakly.
    private final Map<View, Image> mViewImages = new WeakHashMap<>();

    private ImageLoader() {
    }

    public static ImageLoader getImageLoader() {
        return sInstance;
    }

    /**
     * Fetches and decodes the image; on success getMemoryCachedBitmap gives it. The callback may be
     * null.
     */
    public void loadImage(Image image, Image.ImageLoadCallback callback) {
        ImageFetcher.getImageFetcher().fetchImage(image, callback, true);
    }

    public void loadImage(ImageSwitcher view, Image image, int placeHolderRes) {
        loadImage(view, image, placeHolderRes, placeHolderRes);
    }

    public void loadImage(ImageSwitcher view, Image image, int placeHolderRes, int errorRes) {
        loadIntoView(view, image, placeHolderRes, errorRes, null);
    }

    /**
     * Without a placeholder: the view shows nothing until the image arrives.
     */
    public void loadImage(ImageView view, Image image) {
        loadImage(view, image, 0, 0);
    }

    public void loadImage(ImageView view, Image image, int placeHolderRes) {
        loadImage(view, image, placeHolderRes, placeHolderRes);
    }

    public void loadImage(ImageView view, Image image, int placeHolderRes, int errorRes) {
        loadIntoView(view, image, placeHolderRes, errorRes, null);
    }

    /**
     * Like loadImage; when the HD icon cannot be had, the installed app's own icon is shown in its
     * place, if there is one.
     */
    public void loadHDImage(ImageSwitcher view, Image image, int placeHolderRes, String packageName) {
        loadIntoView(view, image, placeHolderRes, placeHolderRes, packageName);
    }

    /**
     * Fetches an HD icon into the disk cache only, for no view. With asDesktopIcon it is kept under
     * the package's name: the icon the launcher reads (Image.getSharedUriForMiui), dropped with the
     * app (ImageFetcher.deleteMiuiModeIcon).
     */
    public void loadHDImageBackground(Image image, String packageName, boolean asDesktopIcon) {
        if (image == null) {
            return;
        }
        if (asDesktopIcon) {
            image.setImagePackageName(packageName);
        }
        ImageFetcher.getImageFetcher().fetchImage(image, null, false);
    }

    public void bindImagePlaceHolder(ImageSwitcher view, int placeHolderRes) {
        cancelLoadingViewImage(view);
        setDrawable(view, placeHolderRes == 0 ? null : ContextCompat.getDrawable(view.getContext(), placeHolderRes), null);
    }

    public void bindImagePlaceHolder(ImageSwitcher view, Drawable placeHolder) {
        cancelLoadingViewImage(view);
        setDrawable(view, placeHolder, null);
    }

    /**
     * The view no longer waits for its image; the load itself goes on and fills the caches.
     */
    public void cancelLoadingViewImage(View view) {
        if (view != null) {
            mViewImages.remove(view);
        }
    }

    private void loadIntoView(final View view, final Image image, final int placeHolderRes, final int errorRes,
            final String packageName) {
        if (view == null || image == null) {
            return;
        }
        Bitmap cached = image.getMemoryCachedBitmap();
        if (cached != null) {
            mViewImages.remove(view);
            setDrawable(view, decorate(view, cached, image), image);
            return;
        }
        mViewImages.put(view, image);
        setDrawable(view, placeHolderRes == 0 ? null : ContextCompat.getDrawable(view.getContext(), placeHolderRes), null);
        loadImage(image, new Image.ImageLoadCallback() {
            @Override
            public void onImageLoadSuccessful(Image loaded) {
                if (!isWaitingFor(view, loaded)) {
                    return;
                }
                mViewImages.remove(view);
                Bitmap bitmap = loaded.getMemoryCachedBitmap();
                if (bitmap != null) {
                    setDrawable(view, decorate(view, bitmap, loaded), loaded);
                } else {
                    showError(view, errorRes, packageName);
                }
            }

            @Override
            public void onImageLoadFailed(Image failed) {
                if (!isWaitingFor(view, failed)) {
                    return;
                }
                mViewImages.remove(view);
                Log.d(TAG, "load failed: " + failed);
                showError(view, errorRes, packageName);
            }
        });
    }

    private boolean isWaitingFor(View view, Image image) {
        return mViewImages.get(view) == image;
    }

    private void showError(View view, int errorRes, String packageName) {
        Drawable drawable = null;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                drawable = view.getContext().getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed: the error placeholder stays.
            }
        }
        if (drawable == null && errorRes != 0) {
            drawable = ContextCompat.getDrawable(view.getContext(), errorRes);
        }
        setDrawable(view, drawable, null);
    }

    private Drawable decorate(View view, Bitmap bitmap, Image image) {
        Image.ImageDecorator decorator = ImageUtils.getDecorator(image.getCategory());
        Drawable drawable = decorator != null ? decorator.decorate(bitmap, image) : null;
        return drawable != null ? drawable : new BitmapDrawable(view.getResources(), bitmap);
    }

    private void setDrawable(View view, Drawable drawable, Image image) {
        if (view instanceof ImageSwitcher) {
            ImageSwitcher switcher = (ImageSwitcher) view;
            if (image != null) {
                for (int i = 0; i < switcher.getChildCount(); i++) {
                    View child = switcher.getChildAt(i);
                    if (child instanceof ImageView) {
                        ((ImageView) child).setScaleType(image.getScaleType());
                    }
                }
            }
            switcher.setImageDrawable(drawable);
        } else if (view instanceof ImageView) {
            if (image != null) {
                ((ImageView) view).setScaleType(image.getScaleType());
            }
            ((ImageView) view).setImageDrawable(drawable);
        }
    }
}
