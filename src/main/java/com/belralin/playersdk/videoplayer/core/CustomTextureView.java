/*
 * Extends TextureView so that its SurfaceTexture can outlive a detach from the window. The view
 * registers itself as the platform listener and forwards each callback to the listener that
 * callers set. On detach it stores the current texture, and while that texture is stored the
 * destroy callback is not forwarded and returns false, so the platform does not release the
 * texture. The attach-state callback then sets the stored texture back on the view and clears it.
 */
package com.belralin.playersdk.videoplayer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import com.xiaomi.appuniverse.util.Log;

/**
 * TextureView that keeps its SurfaceTexture alive across a detach from the window.
 */
public class CustomTextureView extends TextureView implements TextureView.SurfaceTextureListener, View.OnAttachStateChangeListener {

    /**
     * Holds the caller's listener that gets the forwarded callbacks; setSurfaceTextureListener
     * stores it here and leaves this view as the platform listener.
     */
    private SurfaceTextureListener externalListener;

    private boolean shouldSaveSurfaceTexture = false;

    /**
     * The texture captured at detach. While it is non-null, destroy callbacks are neither
     * forwarded nor allowed to release it; onViewDetachedFromWindow clears it.
     */
    private SurfaceTexture savedSurfaceTexture;

    private boolean keepSurfaceTexture = false;

    public CustomTextureView(Context context) {
        super(context);
        initListeners();
    }

    public CustomTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    public CustomTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initListeners();
    }

    /**
     * Both registrations point at this view. Passing this to the override below reaches the
     * superclass, so a caller's listener never replaces the platform one.
     */
    private void initListeners() {
        addOnAttachStateChangeListener(this);
        setSurfaceTextureListener(this);
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    @Override
    protected void onDetachedFromWindow() {
        Log.d("PgcCustomTextureView", "onDetachedFromWindow: mShouldSavedSurfaceTexture=" + shouldSaveSurfaceTexture);
        // Stored before super runs, because the superclass detach fires onSurfaceTextureDestroyed,
        // which must already see it. If no texture exists yet, null is stored and the destroy path
        // stays normal.
        savedSurfaceTexture = getSurfaceTexture();
        super.onDetachedFromWindow();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("textureView", "onPreDraw: onMeasure " + getContext() + "," + getMeasuredHeight());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d("PgcCustomTextureView", "onSurfaceTextureAvailable: ");
        if (externalListener != null) {
            externalListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        Log.d("PgcCustomTextureView", "onSurfaceTextureDestroyed: (mSavedSurfaceTexture == null)" + (savedSurfaceTexture == null));

        // a saved texture is neither reported nor released
        if (savedSurfaceTexture == null) {
            if (externalListener != null) {
                externalListener.onSurfaceTextureDestroyed(surface);
            }
        }
        // Returning false tells TextureView not to release the texture, so it can be set back;
        // true lets the platform release it as usual.
        return(savedSurfaceTexture!=null)?false:true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (externalListener != null) {
            externalListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (externalListener != null) {
            externalListener.onSurfaceTextureUpdated(surface);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {

    }

    @SuppressLint("NewApi")
    @Override
    public void onViewDetachedFromWindow(View v) {
        Log.d("PgcCustomTextureView", "onViewDetachedFromWindow: mSavedSurfaceTexture=" + savedSurfaceTexture);
        if (savedSurfaceTexture != null) {
            if (!keepSurfaceTexture) {
                SurfaceTexture current = getSurfaceTexture();
                if (current != savedSurfaceTexture) {
                    setSurfaceTexture(savedSurfaceTexture);
                }
            }
            // Cleared so that a later destroy, when no texture was stored, is forwarded and
            // released normally.
            savedSurfaceTexture = null;
        }
    }

    @Override
    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        if (listener == this) {
            super.setSurfaceTextureListener(listener);
        } else {
            externalListener = listener;
        }
    }
}
