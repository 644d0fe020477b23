// Stand-in for the MIUI Folme animation library's touch style: a press scales, fades and tints the targets, the release puts them back.
package miuix.animation.controller;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

import miuix.animation.ITouchStyle;
import miuix.animation.base.AnimConfig;

public class FolmeTouch extends FolmeBase implements ITouchStyle {
    private static final String DOWN = "touchDown";
    private static final String UP = "touchUp";

    // A press shrinks the targets a little unless the caller sets another scale.
    private float mDownScale = 0.9f;
    private float mUpScale = 1f;
    private float mDownAlpha = 1f;
    private float mUpAlpha = 1f;
    private int mTintColor = Color.TRANSPARENT;
    private int mBackgroundColor = Color.TRANSPARENT;
    private boolean mPressed;
    private final Map<View, ColorDrawable[]> mOverlays = new WeakHashMap<>();

    public FolmeTouch(View... views) {
        super(views);
    }

    private static boolean has(TouchType[] types, TouchType type) {
        if (types.length == 0) {
            return type == TouchType.DOWN;
        }
        for (TouchType t : types) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    private static int argb(float alpha, float red, float green, float blue) {
        return Color.argb(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255),
                Math.round(blue * 255));
    }

    @Override
    public ITouchStyle setScale(float scale, TouchType... types) {
        if (has(types, TouchType.DOWN)) {
            mDownScale = scale;
        }
        if (has(types, TouchType.UP)) {
            mUpScale = scale;
        }
        return this;
    }

    @Override
    public ITouchStyle setAlpha(float alpha, TouchType... types) {
        if (has(types, TouchType.DOWN)) {
            mDownAlpha = alpha;
        }
        if (has(types, TouchType.UP)) {
            mUpAlpha = alpha;
        }
        return this;
    }

    @Override
    public ITouchStyle setTint(int color) {
        mTintColor = color;
        return this;
    }

    @Override
    public ITouchStyle setTint(float alpha, float red, float green, float blue) {
        return setTint(argb(alpha, red, green, blue));
    }

    @Override
    public ITouchStyle setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    @Override
    public ITouchStyle setBackgroundColor(float alpha, float red, float green, float blue) {
        return setBackgroundColor(argb(alpha, red, green, blue));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void handleTouchOf(View view, final AnimConfig... configs) {
        addTarget(view);
        // The configs passed to handleTouchOf are not used in this stub. Presses that come through
        // this listener call touchDown() and touchUp() with no configs, so listeners in those
        // configs never run. Folme applies them to the press and release runs.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onMotionEvent(event);
                // The view still handles the touch itself, so clicks go through.
                return false;
            }
        });
    }

    @Override
    public void onMotionEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchUp();
                break;
            default:
                break;
        }
    }

    @Override
    public void touchDown(AnimConfig... configs) {
        mPressed = true;
        for (View view : targetViews()) {
            view.setScaleX(mDownScale);
            view.setScaleY(mDownScale);
            view.setAlpha(mDownAlpha);
            addOverlays(view);
        }
        runListeners(DOWN, configs);
    }

    @Override
    public void touchUp(AnimConfig... configs) {
        mPressed = false;
        for (View view : targetViews()) {
            view.setScaleX(mUpScale);
            view.setScaleY(mUpScale);
            view.setAlpha(mUpAlpha);
            removeOverlays(view);
        }
        runListeners(UP, configs);
    }

    private void addOverlays(View view) {
        removeOverlays(view);
        ColorDrawable[] layers = new ColorDrawable[] {
                new ColorDrawable(mBackgroundColor), new ColorDrawable(mTintColor)};
        for (ColorDrawable layer : layers) {
            if (Color.alpha(layer.getColor()) != 0) {
                layer.setBounds(0, 0, view.getWidth(), view.getHeight());
                view.getOverlay().add(layer);
            }
        }
        mOverlays.put(view, layers);
    }

    private void removeOverlays(View view) {
        ColorDrawable[] layers = mOverlays.remove(view);
        if (layers != null) {
            for (ColorDrawable layer : layers) {
                view.getOverlay().remove(layer);
            }
        }
    }

    @Override
    public void cancel() {
        // Folme's cancel stops what is running and leaves the values where they are. This stub
        // instead puts a pressed target back to the release scale and alpha, removes its overlays,
        // and runs no listeners.
        if (mPressed) {
            touchUp();
        }
    }

    @Override
    public void clean() {
        cancel();
        super.clean();
    }
}
