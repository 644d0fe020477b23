package com.xiaomi.appuniverse.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * A Glide target that shows each loaded image through an ImageSwitcher, so the switcher's in and
 * out animations run between images.
 */
public class ImageSwitcherTarget extends CustomTarget<Drawable> {
    private final ImageSwitcher mImageSwitcher;

    public ImageSwitcherTarget(ImageSwitcher imageSwitcher) {
        mImageSwitcher = imageSwitcher;
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        mImageSwitcher.setImageDrawable(resource);
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // Glide may reuse the bitmap from now on, so the shown view lets go of it.
        if (mImageSwitcher.getCurrentView() instanceof ImageView) {
            ((ImageView) mImageSwitcher.getCurrentView()).setImageDrawable(placeholder);
        }
    }
}
