package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * 骨架图
 */
class SkeletonCommentComponent : SkeletonComponent()
