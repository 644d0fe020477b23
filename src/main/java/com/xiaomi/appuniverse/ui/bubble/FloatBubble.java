/*
 * Holds the shared configuration and persistence for a hint bubble that points at a view, and
 * leaves showing, cancelling and animation timing to subclasses. Callers chain the setters, each
 * of which returns the same instance, and then rely on the tag. The tag keys equality, hashing and
 * a preference flag named from PREF_KEY_PREFIX plus the tag, so it must be set before equals,
 * hashCode, hasDone or markDone are used. Views are handed out through getTarget and
 * getClickTarget only while ActivityMonitor reports their context active, so clickThrough does
 * nothing once that screen is gone.
 */
package com.xiaomi.appuniverse.ui.bubble;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.BubbleInfo;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class FloatBubble {
    private static final String TAG = "FloatBubble";
    protected static final int DEFAULT_COLOR_RES = R.color.hint_bubble;
    public static final String BUBBLE_TAG_VOICE_SEARCH = "voice_search";
    public static final String BUBBLE_TAG_SEARCH = "search";
    public static final String BUBBLE_TAG_CHECK_IN = "check_in";

    public static final String PREF_KEY_PREFIX = "bubble_done_";

    /**
     * Rules appended by addRule in call order, with duplicates kept.
     */
    protected final List<Integer> rules = new ArrayList<>();

    protected View target, clickTarget;
    protected Context context;
    protected CharSequence text;
    protected String iconUrl;
    protected Drawable defaultBubbleIcon;
    protected String tag;

    protected boolean ignoreMarkDone = false;
    protected boolean ignoreClick = false;
    /**
     * Resolved from the application context when the bubble is constructed, using the same
     * resource as DEFAULT_COLOR_RES; setColor or readBubbleInfo can replace it.
     */
    protected int color = AppGlobals.getContext().getResources().getColor(R.color.hint_bubble);
    protected boolean shouldDelayClickThrough = true;
    protected int direction = 0;
    protected int corner = 3;
    protected boolean showDotView = true;
    protected OnInteractListener interactListener;
    protected boolean cancelable = false;

    public FloatBubble addRule(int rule) {
        rules.add(rule);
        return this;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Accepts obj only if its class is this class or a subclass of it, then compares tags; a
        // null tag here throws NullPointerException.
        if ((obj == null) || (!getClass().isAssignableFrom(obj.getClass())) )
                return false;
        return tag.equals(((FloatBubble) obj).tag);
    }

    /**
     * Falls back to the visual target only when no click target was set; a click target that is
     * set but whose context is inactive yields null rather than the visual target.
     */
    protected View getClickTarget() {
        if (clickTarget == null) {
            return getTarget();
        } else {
            Context context = clickTarget.getContext();
            if (context != null && ActivityMonitor.isActive(context)) {
                return clickTarget;
            } else {
                return null;
            }
        }
    }

    protected View getTarget() {
        if (target == null) {
            return null;
        } else {
            Context context = target.getContext();
            if (context != null && ActivityMonitor.isActive(context)) {
                return target;
            } else {
                return null;
            }
        }
    }

    public void clickThrough() {
        View clickTarget = getClickTarget();
        if (clickTarget != null)
            clickTarget.performClick();
    }

    public abstract void show();

    public abstract long getAnimationDuration();

    public abstract void cancel();

    public boolean hasDone() {
        // When ignoreMarkDone is set, the bubble always counts as not done, although markDone
        // still writes the flag.
        if (isIgnoreMarkDone())
            return false;
        // Reads the flag that markDone stores under PREF_KEY_PREFIX plus tag, defaulting to false
        // for a bubble never marked.
        return PrefUtils.getBoolean(PREF_KEY_PREFIX + tag, false);
    }

    public int hashCode() {
        return tag.hashCode();
    }

    public boolean isIgnoreMarkDone() {
        return ignoreMarkDone;
    }

    public void markDone() {
        PrefUtils.setBoolean(PREF_KEY_PREFIX + tag, true);
    }

    public FloatBubble readBubbleInfo(BubbleInfo info) {
        iconUrl = info.iconUrl;
        text = info.getText();
        // Only a color other than 0xFFFFFF replaces the current one; for example, 0xFFFFFF keeps
        // the resource default while 0xFF0000 overrides it. The icon URL and text are always
        // overwritten.
        if (info.color != 0xFFFFFF)
            color = info.color;
        return this;
    }

    public FloatBubble setCancelable(boolean cancel) {
        this.cancelable = cancel;
        return this;
    }

    public FloatBubble setClickTarget(View clickTarget) {
        this.clickTarget = clickTarget;
        return this;
    }

    public FloatBubble setColor(int color) {
        this.color = color;
        return this;
    }

    public FloatBubble setCorner(int corner) {
        this.corner = corner;
        return this;
    }

    public FloatBubble setDefaultBubbleIcon(Drawable drawable) {
        defaultBubbleIcon = drawable;
        return this;
    }

    public FloatBubble setDelayedClickThrough(boolean shouldDelayClickThrough) {
        this.shouldDelayClickThrough = shouldDelayClickThrough;
        return this;
    }

    public FloatBubble setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    public FloatBubble setIgnoreClick(boolean ignoreClick) {
        this.ignoreClick = ignoreClick;
        return this;
    }

    public FloatBubble setIgnoreMarkDone(boolean ignoreMarkDone) {
        this.ignoreMarkDone = ignoreMarkDone;
        return this;
    }

    public void setOnInteractListener(OnInteractListener interactListener) {
        this.interactListener = interactListener;
    }

    public FloatBubble setShowDotView(boolean show) {
        this.showDotView = show;
        return this;
    }

    public FloatBubble setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public FloatBubble setText(CharSequence text) {
        this.text = text;
        return this;
    }

    /**
     * target must be non-null, since its context is read here and kept in the context field.
     */
    public FloatBubble setVisualTarget(View target) {
        this.target = target;
        this.context = target.getContext();
        return this;
    }

    public boolean shouldDelayClickThrough() {
        return shouldDelayClickThrough;
    }

    public String getTag() {
        return tag;
    }

    public static interface OnInteractListener {
        void onClickBubble(FloatBubble bubble);

        void onClickTarget(FloatBubble bubble);
    }

}
