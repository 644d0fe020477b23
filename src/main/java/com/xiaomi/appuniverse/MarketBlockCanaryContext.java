/*
 * Configures BlockCanary detection of main-thread blocks, using a 500 ms threshold in UAT mode and
 * otherwise the threshold from ClientConfig. Each block the library reports is sent as a OneTrack
 * "receive" event with timing, CPU, memory, version and stack fields, and is then written to the
 * disk log. Notifications are turned off.
 */
package com.xiaomi.appuniverse;

import android.content.Context;

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;

import com.github.moduth.blockcanary.BlockCanaryContext;
import com.github.moduth.blockcanary.internal.BlockInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MarketBlockCanaryContext extends BlockCanaryContext {
    private static final String TAG = "MarketBlockCanary";

    /**
     * Read once when this context is constructed, so later changes to ClientConfig or to UAT mode
     * do not affect it.
     */
    private int blockCanaryTimeThreshold = MarketUtils.isUatMode() ? 500 : ClientConfig.get().blockCanaryTimeThreshold;

    @Override
    public List<String> concernPackages() {
        return null;
    }

    @Override
    public boolean displayNotification() {
        return false;
    }

    @Override
    public boolean filterNonConcernStack() {
        return super.filterNonConcernStack();
    }

    public boolean isUatMode() {
        return MarketUtils.isUatMode();
    }

    @Override
    public void onBlock(Context context, BlockInfo blockInfo) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("cpu_core", blockInfo.cpuCoreNum);
        data.put("result", blockInfo.cpuBusy);
        data.put("cpu_rate", blockInfo.cpuRateInfo);
        data.put("duration", blockInfo.timeCost);
        data.put("thread_time", blockInfo.threadTimeCost);
        data.put("time_start", blockInfo.timeStart);
        data.put("time_end", blockInfo.timeEnd);
        data.put("phone_ram", blockInfo.totalMemory);
        data.put("phone_ram_free", blockInfo.freeMemory);
        data.put("cur_ver_name", blockInfo.versionName);
        data.put("cur_ver_code", blockInfo.versionCode);
        data.put("project_name", blockInfo.processName);
        // The list of stack entries is sent as its toString text.
        data.put("stack", blockInfo.threadStackEntries.toString());
        data.put("receive_type", "UAT_ANR");

        OneTrackAnalyticUtils.trackEvent("receive", data);
        // flushString is called before toString so that the logged text is built from the current
        // fields.
        blockInfo.flushString();
        Log.toDisk.i(TAG, "Block info " + blockInfo.toString());
    }

    @Override
    public int provideBlockThreshold() {
        return blockCanaryTimeThreshold;
    }

    @Override
    public int provideMonitorDuration() {
        return -1;
    }

    @Override
    public String provideNetworkType() {
        return "unknown";
    }

    @Override
    public String providePath() {
        return "";
    }

    @Override
    public List<String> provideWhiteList() {
        // A new empty list is returned on every call.
        return new ArrayList<>(0);
    }
}
