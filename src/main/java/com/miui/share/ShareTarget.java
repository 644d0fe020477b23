package com.miui.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

/**
 * Base for a share destination: subclasses supply a package name and perform execute, while
 * availability, title and icon default to ShareUtils lookups on that package. The context is not a
 * constructor argument; it is injected afterward through setContext, and subclasses rely on it
 * being set first.
 */
public abstract class ShareTarget {
    protected Context context;
    protected Bundle extras;
    /**
     * Fixed at construction and exposed only through getType; MoreTarget passes 0.
     */
    protected int type;

    public abstract boolean execute(Intent intent);

    public abstract String getPackageName();

    public ShareTarget(int type, Bundle extras) {
        this.type = type;
        this.extras = extras;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isAvailable(Intent intent) {
        return ShareUtils.isPackageAvailable(getPackageName());
    }

    public CharSequence getTitle() {
        return ShareUtils.getAppLabel(getPackageName());
    }

    public Drawable getIcon(Intent intent) {
        return ShareUtils.getAppIcon(getPackageName());
    }

    public int getType() {
        return this.type;
    }
}
