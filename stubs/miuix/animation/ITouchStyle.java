// Stand-in for miuix.animation.ITouchStyle (MIUI Folme animation library): press feedback (scale, alpha, tint) on views.
package miuix.animation;

import android.view.MotionEvent;
import android.view.View;

import miuix.animation.base.AnimConfig;

public interface ITouchStyle extends IStyle {
    enum TouchType {
        UP,
        DOWN
    }

    ITouchStyle setScale(float scale, TouchType... types);

    ITouchStyle setAlpha(float alpha, TouchType... types);

    ITouchStyle setTint(int color);

    ITouchStyle setTint(float alpha, float red, float green, float blue);

    ITouchStyle setBackgroundColor(int color);

    ITouchStyle setBackgroundColor(float alpha, float red, float green, float blue);

    /** Gives the view this press feedback on its own touches; its clicks still go through. */
    void handleTouchOf(View view, AnimConfig... configs);

    void onMotionEvent(MotionEvent event);

    void touchDown(AnimConfig... configs);

    void touchUp(AnimConfig... configs);
}
