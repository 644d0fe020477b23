package com.xiaomi.appuniverse.widget;

/**
 * Both defaults ignore their arguments, so calling them has no effect.
 */
public final class OnBottomTabViewClickListenerKt {
    // Default implementation does nothing.
    public static void onTabViewClick(BottomTabLayout.OnBottomTabViewClickListener listener, boolean focus) {}

    // Default implementation does nothing.
    public static void onTabViewDoubleClick(BottomTabLayout.OnBottomTabViewClickListener listener) {}
}
