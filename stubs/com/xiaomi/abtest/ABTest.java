// Stand-in for the A/B test SDK (com.xiaomi.abtest): the experiments a device is in come from the vendor's
// experiment server, which can't be reached from here, so the device is in none.
package com.xiaomi.abtest;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

public class ABTest {
    private final ABTestConfig mConfig;

    private ABTest(ABTestConfig config) {
        mConfig = config;
    }

    public static ABTest abTestWithConfig(Context context, ABTestConfig config) {
        return new ABTest(config);
    }

    /** The experiments matching condition, by name: none. */
    public Map<String, ExperimentInfo> getExperiments(Map<String, String> condition) {
        return Collections.emptyMap();
    }
}
