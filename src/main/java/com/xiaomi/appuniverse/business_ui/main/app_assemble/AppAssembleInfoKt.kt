/*
 * Tells whether a component type string is one of the three assemble component types.
 */
@file:JvmName("AppAssembleInfoKt")

package com.xiaomi.appuniverse.business_ui.main.app_assemble

fun isAppAssembleComponentType(componentType: String?): Boolean =
    componentType == "appAssemble" ||
            componentType == "appAssembleRecommend" ||
            componentType == "appAssembleRecommendNet"
