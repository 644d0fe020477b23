package com.miui.share;

/**
 * Callback with a single method that takes no arguments and returns nothing, used to report an
 * inner click.
 */
public interface InnerClickListener {
    void onInnerClick();
}
