/*
 * A list row that shows one debug parameter as "key: value" and copies the value to the clipboard
 * on a long press. onFinishInflate looks up the two text views and onBindItem fills them from the
 * bound model, so binding relies on inflation having finished first.
 */
package com.xiaomi.appuniverse.ui.debug;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;
import com.xiaomi.appuniverse.ui.recyclerview.IItemView;

public class DebugBaseParamsTextView extends LinearLayout implements IItemView {

  private TextView key;
  private TextView value;

  public DebugBaseParamsTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Puts the text on the primary clipboard as plain text labeled "Param Value" and shows a long
   * toast. Any exception shows a failure toast and returns false instead. The result becomes the
   * long-click return value, so true marks the press as consumed.
   */
  private boolean copyText(String text) {
    try {
      ClipboardManager cmb = (ClipboardManager) (getContext()
          .getSystemService(Context.CLIPBOARD_SERVICE));
      ClipData mClipData = ClipData.newPlainText("Param Value", text);
      cmb.setPrimaryClip(mClipData);
      MarketApp.showToast("内容已复制", Toast.LENGTH_LONG);
    } catch (Exception e) {
      MarketApp.showToast( "复制失败" , Toast.LENGTH_LONG);
      return false;
    }
    return true;
  }


  @Override
  public void onBindItem(IItemModel iItemModel, int i) {
    // The cast assumes only DebugBaseParamsModel items are bound to this view; any other model
    // type throws ClassCastException.
    final DebugActivity.DebugBaseParamsModel mode = (DebugActivity.DebugBaseParamsModel) iItemModel;

    key.setText(mode.key + ": ");
    value.setText(mode.value);
    // Each bind replaces the previous listener, so a recycled row copies the value of the item it
    // currently shows.
    setOnLongClickListener(v -> copyText(mode.value));
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    key = findViewById(R.id.key);
    value = findViewById(R.id.value);
  }
}
