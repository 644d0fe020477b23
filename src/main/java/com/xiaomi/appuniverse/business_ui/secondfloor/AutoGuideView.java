/*
 * Holds a full-size image and stays hidden until startGuide. startGuide sizes the view to
 * maxAnimLength, shows it, and runs one animator whose updates move every anchor view by a
 * fraction of maxAnimLength. reset cancels the animator, puts the anchors back at zero and hides
 * the view. The animator field doubles as the running flag, so setMaxAnimLength must come before
 * startGuide.
 */
package com.xiaomi.appuniverse.business_ui.secondfloor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.appuniverse.util.Log;

/**
 * The timed guide: the page slides down by the max anim length, uncovering the second-floor image
 * for a moment, then slides back.
 */
public class AutoGuideView extends FrameLayout {
    private static final String TAG = "AutoGuideView";
    private static final long SLIDE_DURATION = 500L;
    private static final long HOLD_DURATION = 1000L;

    private final ImageView imageView;
    private int maxAnimLength;
    private String pageTag;
    private ValueAnimator animator;
    /**
     * Empty until the first guide, so reset before any guide moves nothing.
     */
    private View[] anchorViews = new View[0];

    public AutoGuideView(Context context) {
        this(context, null);
    }

    public AutoGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setVisibility(View.GONE);
    }

    public void setMaxAnimLength(int maxAnimLength) {
        this.maxAnimLength = maxAnimLength;
    }

    public void setPageTag(String pageTag) {
        this.pageTag = pageTag;
    }

    public boolean isGuiding() {
        // Non-null only between startGuide and reset.
        return animator != null;
    }

    /**
     * Slides the anchors down and back; the guide image fills the uncovered strip above them.
     */
    public void startGuide(SupriseModel model, View... anchors) {
        // A call while a guide is running is ignored, so anchors are never driven by two
        // animators.
        if (isGuiding() || model == null) {
            return;
        }
        Log.d(TAG, "startGuide " + pageTag);
        byte[] bytes = model.getSfResourceImageBytes();
        // Null bytes keep whatever image was shown before.
        if (bytes != null) {
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
        anchorViews = anchors;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // The height changes only once the view has layout params. Before that it keeps its own
        // height.
        if (layoutParams != null) {
            layoutParams.height = maxAnimLength;
            setLayoutParams(layoutParams);
        }
        setVisibility(View.VISIBLE);
        // 500 × 2 + 1000 gives 2000 ms: slide down, hold, slide back.
        final long total = SLIDE_DURATION * 2 + HOLD_DURATION;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(total);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Play time in milliseconds drives the three phases, not the animated fraction. At
                // 250 ms the fraction is 0.5. From 500 to 1500 ms it is 1. At 1750 ms it is (2000
                // − 1750) / 500 = 0.5. Math.max keeps it at zero or above if played runs past
                // total.
                long played = animation.getCurrentPlayTime();
                float fraction;
                if (played < SLIDE_DURATION) {
                    fraction = played / (float) SLIDE_DURATION;
                } else if (played < SLIDE_DURATION + HOLD_DURATION) {
                    fraction = 1f;
                } else {
                    fraction = Math.max(0f, (total - played) / (float) SLIDE_DURATION);
                }
                translateAnchors(fraction * maxAnimLength);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // reset clears the field before cancelling, and cancel also ends the animator. The
                // identity check stops that end, or the end of an older animator, from calling
                // reset again.
                if (animator == animation) {
                    reset();
                }
            }
        });
        animator.start();
    }

    public void reset() {
        // Clearing the field first makes isGuiding false at once and keeps the end callback from
        // re-entering reset.
        ValueAnimator running = animator;
        animator = null;
        if (running != null) {
            running.cancel();
        }
        // Anchors go back to zero even when no animator was running.
        translateAnchors(0f);
        setVisibility(View.GONE);
    }

    private void translateAnchors(float translationY) {
        for (View anchor : anchorViews) {
            if (anchor != null) {
                anchor.setTranslationY(translationY);
            }
        }
    }
}
