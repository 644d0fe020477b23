/*
 * Plain holder for a timed update check's bounds, chance and night flag.
 */
package com.xiaomi.appuniverse.data;

public class TimedUpdateCheckPlan {
    public double chance;
    public int end;
    public boolean isNight;
    public int start;
}
