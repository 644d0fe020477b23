package com.xiaomi.appuniverse.common.component.cards

import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig

/**
 * 针对不同类型的视频卡片做不同的微调
 */
abstract class VideoItemConfig {
    /**
     * 为这个卡片设置合适的大小,如果卡片尺寸和组件ui配置有关,可以在这里配置尺寸
     */
    abstract fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?)

    /**
     * 获取表示视频封面的view的宽度
     */
    abstract fun getVideoCoverWidth(): Int

    /**
     * 获取表示视频封面的view的高度
     */
    abstract fun getVideoCoverHeight(): Int

    /**
     * 绑定卡片要展示的内容,内容来源于[BaseNativeBean]
     */
    abstract fun config(data: BaseNativeBean, position: Int)

    /**
     * 获取视频卡片的应用图标大小
     */
    abstract fun getIconSize(): Int
}
