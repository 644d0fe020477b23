/*
 * Measures the text view while the layout shared through DynamicLayout's static sStaticLayout
 * field has its visible-line limit forced to 3. Once measuring ends, that limit is set to
 * Int.MAX_VALUE. Both fields are reached by reflection, and any failure is logged while measuring
 * still proceeds.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble

import android.content.Context
import android.text.DynamicLayout
import android.text.StaticLayout
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.xiaomi.appuniverse.util.Log
import java.lang.reflect.Field

/**
* @desc 由于长简介文本的多行显示，在列表布局中会导致复用行为不符合预期
*       所以修改最大行数为3时不进行多余段落的布局，低于3时走默认行为
*       TODO 正常应该在Bind阶段动态的修改UI布局，而不是默认使用复用导致的原有布局行为
*/
class AppAssembleTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    companion object {
        private const val TAG = "AppAssembleTextView"
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // These are declared outside the try so the restore step below can see them. layout is
        // only set after setInt succeeds, so a failed write skips the restore.
        var layout: StaticLayout? = null
        var maxVisibleLineCountFeild: Field? = null
        try {
            // 静态字段获取
            val dynamicLayoutStaticLayoutFiled =
                DynamicLayout::class.java.getDeclaredField("sStaticLayout")
            dynamicLayoutStaticLayoutFiled.isAccessible = true
            // sStaticLayout is static, so Field.get ignores the receiver and passing the class
            // object works.
            val sharedLayout = dynamicLayoutStaticLayoutFiled[DynamicLayout::class.java]
            if (sharedLayout is StaticLayout) {
                maxVisibleLineCountFeild =
                    StaticLayout::class.java.getDeclaredField("mMaximumVisibleLineCount")
                maxVisibleLineCountFeild?.isAccessible = true
                maxVisibleLineCountFeild?.setInt(sharedLayout, 3)
                layout = sharedLayout
            }
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "onMeasure -> ", e)
        }

        // The limit of 3 is in effect only for the length of this call.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (layout != null && maxVisibleLineCountFeild != null) {
            try {
                maxVisibleLineCountFeild.setInt(layout, Int.MAX_VALUE)
            } catch (e: java.lang.Exception) {
                Log.e(TAG, "onMeasure -> ", e)
            }
        }
    }
}
