/*
 * Sets a Spinner's item-click listener through the hidden setOnItemClickListenerInt, looked up on
 * the spinner's runtime class, because Spinner's public setOnItemClickListener throws.
 */
package com.xiaomi.appuniverse.common.compat;

import android.widget.AdapterView;
import android.widget.Spinner;

import com.xiaomi.appuniverse.util.ReflectUtils;

public class SpinnerCompat {
	public static void setOnItemClickListenerInt(Spinner spinner, AdapterView.OnItemClickListener listener) {
		ReflectUtils.invokeObject(spinner.getClass(), spinner, "setOnItemClickListenerInt", ReflectUtils.getMethodSignature(Void.TYPE, AdapterView.OnItemClickListener.class), listener);
	}
}
