/*
 * A TextView that counts from one integer to another by animating its "number" property with an
 * ObjectAnimator. The property's setter reformats the text through a replaceable formatting
 * function. setDuration and withRegxFunc return this, so they can be chained before
 * startAnimWithNum.
 */
package com.xiaomi.appuniverse.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.annotation.Keep

class CountNumberTextView (context: Context?, attrs: AttributeSet?)
    : TextView(context, attrs){

    var number: Int = 0
        @Keep set(value) {
            field = value
            text = regexFunc(number)
        }

    private var duration: Long = 1000L
    // %f needs a floating point argument
    private var regexFunc: (Int) -> String = { String.format(INT_REGEX, it.toFloat()) }

    fun setDuration(duration: Long): CountNumberTextView {
        this.duration = duration
        return this
    }

    fun withRegxFunc(regexFunc:(Int) -> String):CountNumberTextView{
        this.regexFunc=regexFunc
        return this
    }

    fun startAnimWithNum(startNum: Int, endNum: Int) {
        val animtor = ObjectAnimator.ofInt(this, "number", startNum, endNum)
        animtor.duration = duration
        animtor.interpolator = AccelerateDecelerateInterpolator()
        animtor.start()
    }

    companion object {
        /**
         * INT_REGEX prints no decimals, so 42 becomes "42". FLOAT_REGEX prints two, so 42 becomes
         * "42.00".
         */
        const val INT_REGEX = "%1$01.0f"
        const val FLOAT_REGEX = "%1$01.2f"
    }
}
