/*
 * Declares a single validity check that implementing types answer through isValid.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

/**
 *  是否有效
 */
interface Verifiable {
    fun isValid(): Boolean
}
