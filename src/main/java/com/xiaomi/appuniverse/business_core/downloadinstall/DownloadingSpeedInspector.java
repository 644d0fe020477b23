package com.xiaomi.appuniverse.business_core.downloadinstall;

import android.os.SystemClock;

import com.xiaomi.appuniverse.util.CollectionUtils;

import java.util.List;

/**
 * Used once new downloader on. When download incoming, {@link #start(long)} used to start inspect
 * and {@link #stop(long)} to stop inspect and get the average speed.
 */

public class DownloadingSpeedInspector {

    /**
     * One entry per interval between successive calls, cleared on stop.
     */
    private final List<DownloadSlice> mTimeSlices = CollectionUtils.newCopyOnWriteArrayList();
    private long mStartTimeMillion;
    private long mByteSize;
    private boolean isStart;

    /**
     * Averages valid slices only, in KB/s. Example: 2,048,000 bytes over 2,000 ms gives 2000 KB /
     * 2 s = 1000 KB/s. Returns -1 if start was never called or if no valid slice has positive
     * time.
     */
    private float calculateAverageSpeed() {
        float totalByteSize = 0f;
        float totalTimeMillion = 0;
        for (final DownloadSlice slice : mTimeSlices) {
            if (!slice.isValid()) {
                continue;
            }
            totalByteSize += slice.byteSize;
            totalTimeMillion += slice.timeByMillion;
        }
        return isStart && totalTimeMillion != 0
                ? totalByteSize / 1024f / (totalTimeMillion / 1000f)
                : -1f;
    }

    /**
     * byteSize is a running total, so each slice holds the bytes and milliseconds since the
     * previous call. The old values must be read before restart overwrites them.
     */
    private void record(long byteSize) {
        final long oldTimeMillion = mStartTimeMillion;
        final long oldByteSize = mByteSize;
        restart(byteSize);
        mTimeSlices.add(new DownloadSlice(mStartTimeMillion - oldTimeMillion,
                mByteSize - oldByteSize));
    }

    private void reset() {
        mStartTimeMillion = 0;
        mByteSize = 0;
        mTimeSlices.clear();
        isStart = false;
    }

    private void restart(long byteSize) {
        // elapsedRealtime is monotonic, so wall-clock changes do not distort slice times.
        mStartTimeMillion = SystemClock.elapsedRealtime();
        mByteSize = byteSize;
    }

    /**
     * Start or record time and byte based on context, whether new downloading incoming,
     * to calculate speed.
     *
     * @param byteSize total size downloaded.
     */
    public void start(long byteSize) {
        // The first call only sets the baseline; no slice is recorded until the next call.
        if (!isStart) {
            isStart = true;
            restart(byteSize);
        } else {
            record(byteSize);
        }
    }

    /**
     * Stop this time trace and get this round of the average downloading speed
     *
     * @param byteSize total size downloaded.
     * @return positive value represent average speed, Unit: KB/s, -1 represent such situation that
     * {@link #start(long)} not called yet.
     */
    public float stop(long byteSize) {
        // Records the last interval before averaging. The reset afterwards lets the next start
        // begin a new round.
        record(byteSize);
        final float speed = calculateAverageSpeed();
        reset();
        return speed;
    }

    private class DownloadSlice {
        private final long timeByMillion;
        private final long byteSize;

        DownloadSlice(long timeByMillion, long byteSize) {
            this.timeByMillion = timeByMillion;
            this.byteSize = byteSize;
        }

        /**
         * Drops slices with no elapsed time or no new bytes, such as two calls in the same
         * millisecond or a total that went down.
         */
        boolean isValid() {
            return timeByMillion > 0 && byteSize > 0;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("DownloadSlice{");
            sb.append("timeByMillion=").append(timeByMillion);
            sb.append(", byteSize=").append(byteSize);
            sb.append('}');
            return sb.toString();
        }
    }
}
