/*
 * Shows a tip bubble in a RelativeLayout layer laid over the target's activity content, found
 * through android.R.id.content or else the root view. show builds the layer hidden, and
 * Views.initView adds a zero-size shadow view, the bubble anchored to the shadow by the rules, and
 * an optional dot. After the first layout pass, placeAndShow moves the shadow and dot onto the
 * target and fades the layer in. Taps on the shadow or bubble dismiss it through dismiss, with
 * listener and done state, while cancel and remove take it off at once without them. While a
 * bubble shows, views holds its views, and a second show does nothing until views is cleared
 * again.
 */
package com.xiaomi.appuniverse.ui.bubble;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xiaomi.appuniverse.util.Position;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.ViewUtils;

/**
 * A bubble drawn in a layer over the target's activity content: a transparent shadow view covers
 * the target, the bubble is placed against the shadow by the rules, and an optional dot marks the
 * target. Subclasses give the artwork and how it is rotated and mirrored for the direction and
 * corner.
 */
public abstract class BaseFloatBubble<V extends BaseFloatBubble.Views> extends FloatBubble {
    private static final String TAG = "BaseFloatBubble";
    /**
     * Length in milliseconds of the fade in and fade out.
     */
    protected static final long ANIMATION_DURATION = 300;
    /**
     * Sizes in dp, turned into pixels with ResourceUtils.dp2px where the views are built;
     * TEXT_SIZE is in sp.
     */
    protected static final int DOT_SIZE = 8;
    protected static final int ICON_SIZE = 20;
    protected static final int TEXT_PADDING = 10;
    protected static final float TEXT_SIZE = 13;
    protected static final float ELEVATION = 4;

    /**
     * Views of the bubble now on screen; null when none is shown. show, remove and dismiss all
     * test it.
     */
    protected V views;

    protected abstract Drawable getBubbleDrawable();

    protected abstract V getViewsImpl();

    protected int getBubbleRotation() {
        return 0;
    }

    protected boolean shouldBubbleFlipHorizental() {
        return false;
    }

    protected boolean shouldBubbleFlipVertical() {
        return false;
    }

    @Override
    public void show() {
        View target = getTarget();
        // Nothing to point at, or a bubble from this object is already on screen.
        if (target == null || views != null) {
            return;
        }
        ViewGroup content = findContent(target);
        if (content == null) {
            return;
        }
        RelativeLayout layer = new RelativeLayout(content.getContext());
        // Stays invisible until placeAndShow has put the bubble on the target, so it is never seen
        // at the wrong spot.
        layer.setVisibility(View.INVISIBLE);
        content.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        views = getViewsImpl();
        views.initView(layer);
    }

    @Override
    public long getAnimationDuration() {
        return ANIMATION_DURATION;
    }

    /**
     * Takes the bubble off the screen at once; it is not marked done.
     */
    @Override
    public void cancel() {
        remove();
    }

    /**
     * Takes the bubble off the screen at once, leaving its state to the caller.
     */
    public void remove() {
        if (views != null) {
            views.detach();
            views = null;
        }
    }

    public void hide() {
        if (views != null) {
            views.container.setVisibility(View.GONE);
        }
    }

    public void visible() {
        if (views != null) {
            views.container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades the bubble out, marks it done and tells the listener how it was touched.
     */
    protected void dismiss(final boolean onTarget) {
        if (views == null) {
            return;
        }
        // Kept in a local so the end action detaches the views being faded, even though views is
        // cleared below and a later show may set new ones.
        final V dismissing = views;
        markDone();
        dismissing.container.animate().alpha(0f).setDuration(getAnimationDuration())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        dismissing.detach();
                    }
                }).start();
        // Cleared at once, not after the fade, so the bubble counts as gone and a later show is
        // not blocked.
        views = null;
        if (interactListener != null) {
            if (onTarget) {
                interactListener.onClickTarget(this);
            } else {
                interactListener.onClickBubble(this);
            }
        }
    }

    /**
     * A tap outside a cancelable bubble takes it away without a click; the touch still reaches
     * the views below.
     */
    protected void cancelByOutsideTouch() {
        if (views == null) {
            return;
        }
        // Looked up before remove, which clears views and so its context.
        Activity activity = findActivity(views.container.getContext());
        markDone();
        remove();
        if (activity != null) {
            // The queue presenter for this activity learns the bubble is done and can move on.
            BubbleQueuePresenter.getInstance(activity).onBubbleDone(this);
        }
    }

    private static ViewGroup findContent(View target) {
        View root = target.getRootView();
        // Prefers the activity's content frame; if the root has no such child, the root itself is
        // used when it is a ViewGroup.
        View content = root.findViewById(android.R.id.content);
        if (content instanceof ViewGroup) {
            return (ViewGroup) content;
        }
        return root instanceof ViewGroup ? (ViewGroup) root : null;
    }

    private static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers, for example a themed wrapper around the activity, until
        // an Activity is found. The chain ends at a context that is no wrapper, which gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The transparent stand-in laid over the target, which the bubble's rules point at.
     */
    protected class TargetShadow {
        protected View shadowView;

        protected TargetShadow(Context context) {
            shadowView = new View(context);
            // Given an id because the bubble's rules name the shadow as their anchor by id.
            shadowView.setId(View.generateViewId());
            // With ignoreClick the shadow takes no clicks, so taps reach the target below it.
            if (!ignoreClick) {
                shadowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss(true);
                    }
                });
            }
        }

        /**
         * Needs RelativeLayout params, which the shadow gets when initView adds it to the layer,
         * so it runs only after that. Width, height and top-left margins match the target's box in
         * layer coordinates.
         */
        protected void adjustForTarget(Position targetPosition) {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) shadowView.getLayoutParams();
            layoutParams.width = targetPosition.width;
            layoutParams.height = targetPosition.height;
            layoutParams.setMargins(targetPosition.x, targetPosition.y, 0, 0);
            shadowView.setLayoutParams(layoutParams);
        }
    }

    protected class Views {
        protected ViewGroup container;
        protected TargetShadow targetShadow;
        protected View bubbleView;
        protected ImageView iconView;
        protected TextView textView;
        protected View dotView;
        protected FlipDrawable bubbleDrawable;

        protected Views() {
        }

        protected void initView(ViewGroup container) {
            this.container = container;
            Context context = container.getContext();

            targetShadow = new TargetShadow(context);
            // Zero size at the top-left corner until placeAndShow knows where the target is.
            RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(0, 0);
            shadowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            shadowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            container.addView(targetShadow.shadowView, shadowParams);

            LinearLayout bubble = new LinearLayout(context);
            bubble.setId(View.generateViewId());
            bubble.setOrientation(LinearLayout.HORIZONTAL);
            bubble.setGravity(Gravity.CENTER_VERTICAL);
            int padding = ResourceUtils.dp2px(TEXT_PADDING);
            bubble.setPadding(padding, padding, padding, padding);
            iconView = new ImageView(context);
            int iconSize = ResourceUtils.dp2px(ICON_SIZE);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            // Half the padding separates the icon from the text.
            iconParams.setMarginEnd(padding / 2);
            bubble.addView(iconView, iconParams);
            textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
            bubble.addView(textView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            bubbleView = bubble;
            bindContent();

            RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each rule is anchored to the shadow, for example placing the bubble above it; the
            // rules come from the FloatBubble settings.
            for (int rule : rules) {
                bubbleParams.addRule(rule, targetShadow.shadowView.getId());
            }
            container.addView(bubbleView, bubbleParams);
            applyBubbleDrawable();
            if (!ignoreClick) {
                bubbleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss(false);
                    }
                });
            }

            if (showDotView) {
                dotView = new View(context);
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(color);
                dotView.setBackground(dot);
                int dotSize = ResourceUtils.dp2px(DOT_SIZE);
                RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams(dotSize, dotSize);
                // Placed from the top-left through margins set in adjustDotForTarget.
                dotParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                container.addView(dotView, dotParams);
            }

            // Returning false means the layer does not take the touch, so, as cancelByOutsideTouch
            // says, the tap still reaches the views below.
            if (cancelable) {
                container.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            cancelByOutsideTouch();
                        }
                        return false;
                    }
                });
            }

            // Waits for the first layout so the layer, target and dot have sizes and window
            // positions; removing the listener at once makes placement run a single time.
            container.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Views.this.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            placeAndShow();
                        }
                    });
        }

        protected void bindContent() {
            textView.setText(text);
            // A URL wins, with the default icon shown while it loads. Without a URL the default
            // icon is used, and with neither the icon is gone, so the text starts at the bubble's
            // padding.
            if (!TextUtils.isEmpty(iconUrl)) {
                Glide.with(iconView).load(iconUrl).placeholder(defaultBubbleIcon).into(iconView);
            } else if (defaultBubbleIcon != null) {
                iconView.setImageDrawable(defaultBubbleIcon);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }

        protected void applyBubbleDrawable() {
            // Mutated so tinting does not change other users of the same drawable state.
            Drawable artwork = getBubbleDrawable().mutate();
            artwork.setTint(color);
            // The artwork is wrapped so subclasses can flip and rotate it for the bubble's side
            // and corner.
            bubbleDrawable = new FlipDrawable(artwork, shouldBubbleFlipHorizental(),
                    shouldBubbleFlipVertical(), getBubbleRotation());
            bubbleView.setBackground(bubbleDrawable);
            // The background's outline is used so the elevation shadow follows the bubble's shape.
            bubbleView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            bubbleView.setElevation(ResourceUtils.dp2px(ELEVATION));
        }

        /**
         * Places the bubble and the dot once the layer and the target have their sizes, then
         * fades the layer in.
         */
        protected void placeAndShow() {
            View target = getTarget();
            // The bubble may have been removed before its first layout; then nothing is placed or
            // shown.
            if (target == null || container.getParent() == null) {
                return;
            }
            Position layer = ViewUtils.getPositionInWindow(container);
            Position inWindow = ViewUtils.getPositionInWindow(target);
            // Turns window coordinates into layer coordinates. A target at (100, 400) in a layer
            // whose origin is at (0, 80) lands at (100, 320).
            Position targetPosition = new Position(inWindow.x - layer.x, inWindow.y - layer.y,
                    inWindow.width, inWindow.height);
            targetShadow.adjustForTarget(targetPosition);
            adjustBubbleForTarget(targetPosition);
            if (dotView != null) {
                adjustDotForTarget(targetPosition);
            }
            container.setAlpha(0f);
            container.setVisibility(View.VISIBLE);
            container.animate().alpha(1f).setDuration(getAnimationDuration()).start();
        }

        /**
         * Left empty here; subclasses move the bubble once the target's box is known.
         */
        protected void adjustBubbleForTarget(Position targetPosition) {
        }

        /**
         * Centres the dot on the target.
         */
        protected void adjustDotForTarget(Position targetPosition) {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) dotView.getLayoutParams();
            // Centres the dot by its measured size. A target at x 100 and 60 wide with a 24 px dot
            // gives a left margin of 100 + 30 - 12 = 118.
            int marginLeft = targetPosition.x + targetPosition.width / 2 - dotView.getMeasuredWidth() / 2;
            int marginTop = targetPosition.y + targetPosition.height / 2 - dotView.getMeasuredHeight() / 2;
            layoutParams.setMargins(marginLeft, marginTop, 0, 0);
            dotView.setLayoutParams(layoutParams);
        }

        protected void detach() {
            // Stops a running fade before the layer leaves its parent.
            container.animate().cancel();
            ViewGroup parent = (ViewGroup) container.getParent();
            // The layer may already be out of the tree, so the parent is checked.
            if (parent != null) {
                parent.removeView(container);
            }
        }
    }
}
