/*
 * Lets a screen switch its top status bar padding on or off.
 */
package com.xiaomi.appuniverse.ui;

public interface StatusBarConfigable {
    void setStatusBarPadding(boolean enabled);
}
