/*
 * Minimal presenter contract whose single hook, start(), every implementing presenter must
 * provide.
 */
package com.xiaomi.appuniverse.ui.comment.presenter;

public interface BasePresenter {
    void start();
}
