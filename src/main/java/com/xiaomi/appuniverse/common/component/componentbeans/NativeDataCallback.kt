/*
 * A contract exposing a position key and an optional component type.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

interface NativeDataCallback {

    val pos: String

    val componentType: String?

}
