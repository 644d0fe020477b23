package com.belralin.playersdk.videoplayer.util;

import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

/**
 * Null-safe helpers for the player's views.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * VISIBLE when visible, else GONE.
     */
    public static void setVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setText(TextView textView, CharSequence text) {
        if (textView == null) {
            return;
        }
        textView.setText(text);
    }

    /**
     * Takes the texture view off screen and back, so it gets a new surface texture and its
     * listener's onSurfaceTextureAvailable runs again; left GONE when visible is false.
     */
    public static void refreshTexture(TextureView textureView, boolean visible) {
        if (textureView == null) {
            return;
        }
        textureView.setVisibility(View.GONE);
        setVisible(textureView, visible);
    }
}
