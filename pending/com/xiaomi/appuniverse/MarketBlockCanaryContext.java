package com.xiaomi.appuniverse;

import android.content.Context;

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;

import j.f.a.a.c;
import j.f.a.a.s.a_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MarketBlockCanaryContext extends c {
    private static final String TAG = "MarketBlockCanary";

    /**
     * Read once per instance: 500 ms in UAT mode, otherwise the client-config value.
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

    @Override
    public boolean isUatMode() {
        return MarketUtils.isUatMode();
    }

    @Override
    public void onBlock(Context context, a_2 blockInfo) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("cpu_core", blockInfo.e);
        data.put("result", blockInfo.q);
        data.put("cpu_rate", blockInfo.r);
        data.put("duration", blockInfo.m);
        data.put("thread_time", blockInfo.n);
        data.put("time_start", blockInfo.o);
        data.put("time_end", blockInfo.p);
        data.put("phone_ram", blockInfo.l);
        data.put("phone_ram_free", blockInfo.k);
        data.put("cur_ver_name", blockInfo.h);
        data.put("cur_ver_code", blockInfo.i);
        data.put("project_name", blockInfo.g);
        data.put("stack", blockInfo.s.toString());
        data.put("receive_type", "UAT_ANR");

        OneTrackAnalyticUtils.trackEvent("receive", data);
        blockInfo.a();
        Log.toDisk.i(TAG, "Block info " + blockInfo.toString());
    }

    @Override
    public int provideBlockThreshold() {
        return blockCanaryTimeThreshold;
    }

    @Override
    public int provideMonitorDuration() {
        // Always returns -1.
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
        // Returns a new empty list on every call.
        return new ArrayList<>(0);
    }
}
