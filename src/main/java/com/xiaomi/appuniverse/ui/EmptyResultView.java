package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;

/**
 * What a list shows when it has nothing: an image and a text (R.id.image, R.id.text of its
 * layout), which can carry an action such as going to the store's home page.
 */
public class EmptyResultView extends LinearLayout {
    private ImageView mImageView;
    private TextView mTextView;

    public EmptyResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageView = findViewById(R.id.image);
        mTextView = findViewById(R.id.text);
    }

    /**
     * Shows the action's label as the text and runs the listener on a click; without a listener
     * the click opens the store's home page.
     */
    public void rebindAction(int textRes, OnClickListener listener) {
        if (mTextView == null) {
            return;
        }
        mTextView.setText(textRes);
        mTextView.setOnClickListener(listener != null ? listener : this::openHome);
    }

    private void openHome(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("miappuniverse://home"));
        intent.setPackage(getContext().getPackageName());
        if (!(getContext() instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        getContext().startActivity(intent);
    }
}
