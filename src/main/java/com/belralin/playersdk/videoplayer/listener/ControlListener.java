/*
 * Callbacks for a back click, which carries the landscape state and a total time, and for a
 * screen-change click.
 */
package com.belralin.playersdk.videoplayer.listener;

public interface ControlListener {

    // 返回键被点击时
    void onBackClick(final boolean isLandScape, final long totalTime);

    void onChangeScreenClick();

}
