/*
 * A clickable text span that opens its URL with an ACTION_VIEW intent through the context it was
 * given, and draws that text blue and underlined.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class IntentSpan extends ClickableSpan {
    public static final String EXTRA_MIUI_DOC_URL = "url";
    private String mUrl;
    private Context mContext;

    public IntentSpan(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    @Override
    public void onClick(View widget) {
        // The URL is parsed as-is, and the system picks whichever app handles the view.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mUrl));
        mContext.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);
        // A fixed blue, regardless of the theme's link color.
        ds.setColor(Color.BLUE);
    }
}
