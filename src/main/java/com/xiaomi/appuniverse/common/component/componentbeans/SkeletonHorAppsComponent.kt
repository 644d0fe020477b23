/*
 * Passes an optional SkeletonData up to SkeletonComponent, adding no behavior.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

abstract class SkeletonHorAppsComponent(listData: SkeletonData? = null) :
    SkeletonComponent(listData)
