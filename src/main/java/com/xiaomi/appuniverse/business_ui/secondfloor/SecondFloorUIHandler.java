package com.xiaomi.appuniverse.business_ui.secondfloor;

/**
 * Receives the pull events of a SecondFloorPullDownView.
 */
public interface SecondFloorUIHandler {
    void onStartPullDown();

    /**
     * @param pullDown true while the finger moves down
     * @param height   how far the content is pulled, in pixels
     */
    void onPositionChange(boolean pullDown, int height);

    void onEndPullDown();

    /**
     * The content is back at its resting place.
     */
    void onReset();
}
