package com.xiaomi.appuniverse.business_ui.secondfloor;

import android.view.View;

/**
 * What a page hosting the second floor drives on its controller.
 */
public interface ISecondFloorController {
    void enable();

    void disable();

    void destroy();

    void stop();

    View getPullView();

    void startObservePullEvent();

    void stopObservePullEvent();
}
