/*
 * Describes a source of shared-element transitions. Implementors report whether they support one,
 * the transition name, the launching activity and the view. generateSharedElement returns null
 * unless overridden.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.app.Activity
import android.graphics.drawable.TransitionDrawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SharedElement

/**
 * @describe 共享元素过渡动画接口
 */
interface ISingleSharedElementAnimator {
    /**
     * @return 是否支持共享元素过渡动画
     */
    fun isSupportSharedElementAnimator(): Boolean
    
    /**
     * @return 描述共享元素动画view的transitionName
     */
    fun getSharedElementTransitionName(): String
    
    /**
     * 获取发起共享元素动画的上下文，通常是发起动画的Activity
     */
    fun getSharedElementContext(): Activity?

    /**
     * 获取发起共享元素动画的View，通常是共享元素view
     */
    fun getSharedElementView(): View?

    fun generateSharedElement(): SharedElement? {
        return null
    }

    /**
     * With a TransitionDrawable of 2 layers, the drawable at index 1 must be a Glide GifDrawable.
     * A bare GifDrawable not wrapped in a TransitionDrawable returns false, and so does a
     * TransitionDrawable with 0 layers.
     */
    fun isGifDrawable(imageView: ImageView): Boolean {//只检查最上层的drawable
        val drawable = imageView.drawable
        return if (drawable is TransitionDrawable) {
            val drawables = drawable.numberOfLayers
            drawables > 0 && drawable.getDrawable(drawables - 1) is GifDrawable
        } else {
            false
        }
    }
}
