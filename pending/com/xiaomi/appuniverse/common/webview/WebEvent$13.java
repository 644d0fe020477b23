package com.xiaomi.appuniverse.common.webview;

import android.widget.CompoundButton;

/**
 * Keeps the "don't remind again" checkbox state of a web dialog.
 */
class WebEvent$13 implements CompoundButton.OnCheckedChangeListener {
    final WebEvent webEvent;
    final boolean[] check;

    WebEvent$13(WebEvent webEvent, boolean[] check) {
        this.webEvent = webEvent;
        this.check = check;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        check[0] = isChecked;
    }
}
