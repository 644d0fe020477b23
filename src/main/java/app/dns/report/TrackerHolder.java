/*
 * Tracker implementation that QueryLogger casts to in order to reach the OneTrack client it sends
 * events through.
 */
package app.dns.report;

import com.xiaomi.onetrack.OneTrack;

public class TrackerHolder implements Tracker {
    // 统计工具实例
    public OneTrack oneTrack;
}
