package com.miui.share;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

/**
 * Catch-all share target that always reports itself available and takes its icon and title from
 * resources rather than from a package. Its execute hands the intent to the system share path and
 * then reports status -2 for position 0.
 */
class MoreTarget extends ShareTarget {
    MoreTarget(Bundle extras) {
        // Passes type 0 to the base class.
        super(0, extras);
    }

    @Override
    public boolean isAvailable(Intent intent) {
        return true;
    }

    @Override
    public Drawable getIcon(Intent intent) {
        // Reads this.context, so setContext must be called before this runs; otherwise context is
        // null.
        return this.context.getResources().getDrawable(DrawableIds.more);
    }

    @Override
    public boolean execute(Intent intent) {
        ShareUtils.shareWithSystem(this.context, intent);
        // Reported after the hand-off, and execute returns true regardless of what the system
        // share does.
        ShareStatusDispatcher.dispatchStatus(0, -2);
        return true;
    }

    @Override
    public CharSequence getTitle() {
        return this.context.getResources().getString(ShareResources.miuishare_title_more);
    }

    @Override
    public String getPackageName() {
        // Null is harmless here because isAvailable, getTitle and getIcon are all overridden and
        // never look up a package.
        return null;
    }
}
