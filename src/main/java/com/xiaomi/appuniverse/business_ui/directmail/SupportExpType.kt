/*
 * Holds integer codes naming the experiment renderings this client declares support for.
 */
package com.xiaomi.appuniverse.business_ui.directmail

//用于标识客户端是否支持某种实验的渲染
class SupportExpType {
    companion object {

        /**
         * 是否支持实验号为1的渲染
         */
        const val EXP_TYPE_1 = 1

        /**
         * 是否支持实验号为2的渲染
         */
        const val EXP_TYPE_2 = 2
    }
}
