// Stand-in for the system analytics SDK (com.xiaomi.analytics): makes events.
package com.xiaomi.analytics;

public class Actions {
    public static AdAction newAdAction(String event) {
        return new AdAction(event);
    }
}
