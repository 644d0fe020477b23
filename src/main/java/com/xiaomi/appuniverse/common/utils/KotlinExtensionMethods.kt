/*
 * Small Kotlin helpers: guards that run a lambda only for null, true or false, two-step helpers
 * that return a function taking the fallback, in-place list filtering, TextView text and
 * visibility setters, string parsing that logs and yields null on bad input, and dp/sp to pixel
 * conversion through ResourceUtils.
 */
package com.xiaomi.appuniverse.common.utils

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ResourceUtils

/**
 * whenNull, 空目标执行task，不为null不执行
 */
fun <T> T?.isNull(block:(target: T?) -> Unit) {
    if (this == null) {
        block.invoke(this)
    }
}

/**
 * when yes, yes目标执行task，不为yes不执行
 */
fun Boolean.yes(task:() -> Unit) {
    if (this) {
        task.invoke()
    }
}


/**
 * when no, no目标执行task，不为no不执行
 */
fun Boolean.no(task:() -> Unit) {
    if (!this) {
        task.invoke()
    }
}

/**
 * 直接写一个函数，封装和ifnull的相反逻辑
 */
fun <T, R> T?.notNullOrElse(block: (notNull: T) -> R): (() -> R) -> R {
    // Nothing runs until the returned function is called with the fallback. For s = "abc",
    // s.notNullOrElse { it.length } { 0 } gives 3, and for a null s it gives 0.
    return {
        if (this == null) it() else block(this)
    }
}

/**
 * 两个target不为null运行
 */
inline fun <A, B> allNotNull(a1: A?, a2: B?, block: (A, B) -> Unit) {
    if (null == a1 || null == a2) return
    block(a1, a2)
}

/**
 * 两个target不为null运行，否则运行传入的else
 */
fun <A, B> allNotNullOrElse(a: A?, b: B?, block: (A, B) -> Unit) : (run: () -> Unit) -> Unit {
     return {
        if (null == a || null == b)
            it()
        else
            block(a, b)
    }
}

/**
 * remove item from list
 */
fun <T> MutableList<T>.removeWhen(filter: (T) -> Boolean) : Boolean{
    // Removing through the iterator lets the list shrink while it is walked. For [1, 2, 3, 4] with
    // filter { it % 2 == 0 }, the list becomes [1, 3] and true is returned; the result is false
    // when nothing matched.
    var removedFlag = false;
    val iterator: MutableIterator<T> = iterator()
    while (iterator.hasNext()) {
        val `object` = iterator.next()
        if (filter(`object`)) {
            iterator.remove()
            removedFlag = true;
        }
    }
    return removedFlag;
}

/**
 * 设置文本
 */
fun TextView.setTextContent(content: CharSequence?){
    visibility = View.VISIBLE;
    text = content;
}

/**
 * 设置文本
 */
fun TextView.setTextOrGone(content: CharSequence?){
    // Null and "" both hide the view and leave its old text in place.
    if (content.isNullOrEmpty()) {
        visibility = View.GONE;
    } else {
        visibility = View.VISIBLE;
        text = content;
    }
}

@SuppressLint("LogNotTimber")
fun String.toBooleanWithSafe(): Boolean? {
    return try {
        toBoolean()
    } catch (e: NumberFormatException) {
        Log.e("KtExtension", "toBooleanWithSafe catch exception= $e")
        null
    }
}

@SuppressLint("LogNotTimber")
fun String.toIntWithSafe(): Int? {
    // For "42" this gives 42. For "12a", or a number beyond Int range, toInt throws
    // NumberFormatException, which is logged and turned into null.
    return try {
        toInt()
    } catch (e: NumberFormatException) {
        Log.e("KtExtension", "toIntWithSafe catch exception= $e")
        null
    }
}

@SuppressLint("LogNotTimber")
fun String.toLongWithSafe(): Long? {
    return try {
        toLong()
    } catch (e: NumberFormatException) {
        Log.e("KtExtension", "toLongWithSafe catch exception= $e")
        null
    }
}


fun Float.dp2Px(): Int {
    return ResourceUtils.dp2px(this);
}

/** The same conversion called as a plain function, dp2Px(7.27f). */
@JvmName("dp2PxOf")
fun dp2Px(dp: Float): Int = dp.dp2Px()

fun Float.sp2Px(): Int {
    return ResourceUtils.sp2px(this);
}

/** The same conversion called as a plain function, sp2Px(12f). */
@JvmName("sp2PxOf")
fun sp2Px(sp: Float): Int = sp.sp2Px()

const val TAG = "KtExtension"
