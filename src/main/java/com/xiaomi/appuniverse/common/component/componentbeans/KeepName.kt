package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Marks a component class whose name must survive code shrinking, because it is created by
 * reflection from BaseNativeMapping.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class KeepName
