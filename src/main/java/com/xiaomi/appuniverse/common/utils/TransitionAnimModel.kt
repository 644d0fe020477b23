/*
 * Each of the four predicates matches exactly one combination of isEnter and isStart, so exactly
 * one returns true for any instance.
 */
package com.xiaomi.appuniverse.common.utils

/**
 *@param isEnter 进入/退出
 *@param isStart 动画状态 true-开始 false-结束
 */
data class TransitionAnimModel(
    var isEnter: Boolean,
    var isStart: Boolean,
    var rId: String?
) {

    fun isExitStart(): Boolean =
        !this.isEnter && this.isStart


    fun isExitFinish(): Boolean =
        !this.isEnter && !this.isStart

    fun isEnterStart(): Boolean =
        this.isEnter && this.isStart

    fun isEnterFinish(): Boolean =
        this.isEnter && !this.isStart
}
