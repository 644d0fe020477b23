/*
 * Holds an icon's position and size; position can change, size cannot.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class IconSpec(var x: Int, var y: Int, val width: Int, val height: Int)
