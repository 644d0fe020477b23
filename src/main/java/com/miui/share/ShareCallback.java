/*
 * Callback reporting a share status change with its request code.
 */
package com.miui.share;

public interface ShareCallback {
    void onStatusChanged(int status, int requestCode);
}
