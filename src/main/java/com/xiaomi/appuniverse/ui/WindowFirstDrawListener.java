/*
 * Single-method callback, onFirstDraw, for a window's first draw.
 */
package com.xiaomi.appuniverse.ui;

public interface WindowFirstDrawListener {
    void onFirstDraw();
}
