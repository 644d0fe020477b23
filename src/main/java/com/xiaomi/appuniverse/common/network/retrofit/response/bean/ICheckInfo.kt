/*
 * Declares a nullable code and dmType that implementing types must expose.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

interface ICheckInfo {
    val code: Int?
    val dmType: Int?
}
