package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * 骨架图
 */
class SkeletonHorAppsGameComponent(listData: SkeletonData? = null) :
    SkeletonHorAppsComponent(listData)
