package com.xiaomi.appuniverse.util;

/**
 * What PerformanceSampler measured for one scene between start and stop: average and peak CPU
 * usage and memory.
 */
public class PerformanceEntity {
    public final String scene;
    public final double cpuUsageAverage;
    public final double memUsageAverage;
    public final double maxCpuUsage;
    public final double maxMemUsage;

    public PerformanceEntity(String scene, double cpuUsageAverage, double memUsageAverage,
                             double maxCpuUsage, double maxMemUsage) {
        this.scene = scene;
        this.cpuUsageAverage = cpuUsageAverage;
        this.memUsageAverage = memUsageAverage;
        this.maxCpuUsage = maxCpuUsage;
        this.maxMemUsage = maxMemUsage;
    }
}
