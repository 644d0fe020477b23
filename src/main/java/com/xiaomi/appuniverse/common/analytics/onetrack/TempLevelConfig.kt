package com.xiaomi.appuniverse.common.analytics.onetrack

/**
 * 记录任务的临时调度.
 */
data class TempLevelConfig(
    // 任务id
    var jobId: Int,
    // 具体条件
    var condition: String? = null,
    // 当距离上次开始时间小于sinceLastStart小时，禁用本任务.
    var sinceLastStart: Int = 2,
    // 当距离上次完全完成时间小于sinceLastCompleteAll小时，禁用本任务.
    var sinceLastCompleteAll: Int = 2,
    // 从0点开始计算，只在start小时后触发.
    var start: Int = 0,
    // 从0点开始计算，只在start小时后触发,其中第二时间维度的顺延
    var startMinute: Int = 0,
    // 从0点开始计算，只在end小时前触发.
    var end: Int = 0,
    // 从0点开始计算，只在end小时前触发,其中第二时间维度的击穿
    var endMinute: Int = 60,
    // 任务的执行概率, 值0.2，表示执行概率为20%
    var chance: Double = 1.0,
    // 实际触发时间
    var triggerTime: Int = 0,
    // 最早允许触发时间.
    var earliestTime: Long = 0
)
