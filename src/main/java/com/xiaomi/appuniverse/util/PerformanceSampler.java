/*
 * Measures this process's CPU share and memory (PSS) over a labelled period. start registers one
 * sampler per scene and target in a shared concurrent map and schedules its run on that sampler's
 * own executor every sFreq milliseconds. Each run adds one CPU and one memory reading to running
 * totals and maxima. stop shuts the executor down, removes the entry and turns the totals into
 * averages. init should be called first: until then memory readings stay 0 and the period is the
 * default 500 ms.
 */
package com.xiaomi.appuniverse.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.xiaomi.appuniverse.model.ClientConfig;

import java.io.RandomAccessFile;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PerformanceSampler implements Runnable {
    private String scene;
    /**
     * Number of run calls so far; stop divides the totals by it to get the averages.
     */
    private int count = 0;
    private double cpuUsageTotal;
    private double memUsageTotal;
    private double maxCpuUsage;
    private double maxMemUsage;
    /**
     * Counters from the previous CPU reading; they are null until the first reading, which only
     * stores them and reports 0.
     */
    private Long lastCpuTime;
    private Long lastAppCpuTime;
    private RandomAccessFile procStatFile;
    private RandomAccessFile appStatFile;
    /**
     * Shared by all samplers and set by init; while it is null, sampleMemory returns 0.
     */
    private static ActivityManager activityManager;
    private static Map<Object, PerformanceSampler> map = new ConcurrentHashMap<Object, PerformanceSampler>();
    /**
     * Each sampler owns its own pool, so stop can shutdownNow it without touching other scenes;
     * tasks offered after shutdown are dropped by DiscardPolicy.
     */
    private ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
            new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Read only when start schedules a sampler, so a later init does not change the period of
     * samplers already running.
     */
    private static long sFreq = 500;

    private PerformanceSampler() {
        // hide
    }

    /**
     * 初始化性能数据采样器
     *
     * @param context 上下文
     * @param freq    采样频率，单位毫秒(ms)
     */
    public static void init(Context context, long freq) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        sFreq = freq;
    }

    private double sampleCPU() {
        double cpuUsage = 0;
        // From Android N on, this method returns 0 without reading /proc.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return cpuUsage;
        }
        try {
            // The files are opened once per sampler and rewound on later calls, so each read sees
            // the current counters.
            if (procStatFile == null) {
                procStatFile = new RandomAccessFile("/proc/stat", "r");
            } else {
                procStatFile.seek(0L);
            }
            if (appStatFile == null) {
                appStatFile = new RandomAccessFile("/proc/" + android.os.Process.myPid() + "/stat", "r");
            } else {
                appStatFile.seek(0L);
            }

            String procStatString = procStatFile.readLine();
            String appStatString = appStatFile.readLine();
            // The first line of /proc/stat starts with "cpu" and two spaces, so splitting on one
            // space leaves an empty token at index 1. Indices 2 to 8 then hold the user, nice,
            // system, idle, iowait, irq and softirq tick counters.
            String[] procStats = procStatString.split(" ");
            String[] appStats = appStatString.split(" ");

            long cpuTime = Long.parseLong(procStats[2]) + Long.parseLong(procStats[3]) + Long.parseLong(procStats[4])
                    + Long.parseLong(procStats[5]) + Long.parseLong(procStats[6]) + Long.parseLong(procStats[7])
                    + Long.parseLong(procStats[8]);
            // Indices 13 and 14 of the process stat line are its user and system CPU times, in the
            // same clock ticks.
            long appTime = Long.parseLong(appStats[13]) + Long.parseLong(appStats[14]);

            if (lastCpuTime == null && lastAppCpuTime == null) {
                lastCpuTime = cpuTime;
                lastAppCpuTime = appTime;
            } else {
                // Usage is the process's share of all CPU ticks since the previous call: 5 process
                // ticks out of 100 total ticks give 100 * 5 / 100 = 5.0.
                cpuUsage = 100 * ((appTime - lastAppCpuTime) / (double) (cpuTime - lastCpuTime));
                lastCpuTime = cpuTime;
                lastAppCpuTime = appTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cpuUsage;
    }

    private double sampleMemory() {
        double memUsage = 0;
        if (activityManager == null) {
            return memUsage;
        }
        try {
            Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
            if (memInfo.length > 0) {
                int totalPss = memInfo[0].getTotalPss();
                if (totalPss >= 0) {
                    // getTotalPss is in kilobytes, so 204800 KB becomes 200.0 MB.
                    memUsage = totalPss / 1024.0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return memUsage;
    }

    public static void start(String scene, Object target) {
        // On release builds from Android N, only some calls go on. nextInt(1000) picks 0 to 999,
        // and the call returns unless the pick is at most samplePerformanceRatio. A ratio of 50
        // lets 51 of 1000 calls start a sampler.
        if (!MarketUtils.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int samplePerformanceRatio = ClientConfig.get().samplePerformanceRatio;
            if (samplePerformanceRatio < new Random().nextInt(1000)) {
                return;
            }
        }

        // The key joins the scene text and the target's hash code, so "detail" and 42 give
        // "detail42". A second start with the same key while a sampler runs does nothing.
        final String key = scene + target.hashCode();
        PerformanceSampler sampler = map.get(key);
        if (sampler == null) {
            sampler = new PerformanceSampler();
            map.put(key, sampler);
            sampler.scene = scene;
            sampler.scheduler.scheduleWithFixedDelay(sampler, 0, sFreq, TimeUnit.MILLISECONDS);
        }
    }

    public static PerformanceEntity stop(String scene, Object target) {
        PerformanceEntity ret = null;
        String key = scene + target.hashCode();
        PerformanceSampler cpuSampler = map.get(key);
        if (cpuSampler != null) {
            cpuSampler.scheduler.shutdownNow();
            map.remove(key);
            // Averages are taken over the runs that finished before shutdown; the maxima are the
            // largest single readings.
            ret = new PerformanceEntity(cpuSampler.scene, cpuSampler.cpuUsageTotal / Double.valueOf(cpuSampler.count),
                    cpuSampler.memUsageTotal / Double.valueOf(cpuSampler.count),
                    cpuSampler.maxCpuUsage, cpuSampler.maxMemUsage);
        }
        return ret;
    }

    @Override
    public void run() {
        double cpuUsage = sampleCPU();
        double memUsage = sampleMemory();
        if (cpuUsage > maxCpuUsage) {
            maxCpuUsage = cpuUsage;
        }
        if (memUsage > maxMemUsage) {
            maxMemUsage = memUsage;
        }
        cpuUsageTotal = cpuUsageTotal + cpuUsage;
        memUsageTotal = memUsageTotal + memUsage;
        count++;
    }
}
