/*
 * Switches debug mode on at runtime by setting MarketUtils.DEBUG, which makes DebugService skip
 * its permission check from then on. It then runs the debug setup helpers.
 */
package com.xiaomi.appuniverse.testsupport;

import android.content.Intent;

import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;

/**
 * 启动app的调试模式<br>
 */
public class EnableDebugProcessor extends Processor {

    @Override
    void process(Intent intent) {
        MarketUtils.DEBUG = true;
        SettingsUtils.enableDebugCheck();
        MarketUtils.initDebugIfNeed();
    }
}
