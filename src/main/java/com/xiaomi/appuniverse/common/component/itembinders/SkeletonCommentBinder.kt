package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonCommentComponent
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 骨架屏 评论样式binder
 */
class SkeletonCommentBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    SkeletonBinder<SkeletonCommentComponent?>(iNativeContext)
