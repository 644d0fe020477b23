// Stand-in for the A/B test SDK (com.xiaomi.abtest): one experiment the device is in, with its parameters.
package com.xiaomi.abtest;

import java.util.Collections;
import java.util.Map;

public class ExperimentInfo {
    public final int expId;
    public final Map<String, String> params;

    public ExperimentInfo(int expId, Map<String, String> params) {
        this.expId = expId;
        this.params = Collections.unmodifiableMap(params);
    }
}
