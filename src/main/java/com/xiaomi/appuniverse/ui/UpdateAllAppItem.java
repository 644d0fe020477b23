/*
 * A RelativeLayout that, once inflated, finds its update_all button and update_count text and
 * builds an UpdateAllViewController around them. It forwards rebind and unbind to that controller,
 * which does all the work.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.LocalAppInfo;

import java.util.ArrayList;

public class UpdateAllAppItem extends RelativeLayout {

    private static String TAG = "MarketUpdateAllAppItem";

    private Button mUpdateAllButton;
    private UpdateAllViewController mUpdateAllViewController;
    private TextView mUpdateCountView;

    public UpdateAllAppItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initResources() {
        this.mUpdateAllButton = (Button) findViewById(R.id.update_all);
        this.mUpdateCountView = (TextView) findViewById(R.id.update_count);
        this.mUpdateAllViewController = new UpdateAllViewController(this.mUpdateAllButton, this.mUpdateCountView);
    }

    /**
     * Child views exist only after inflation completes, so the controller is built here. Calling
     * rebind or unbind before this would hit a null controller.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        initResources();
    }

    public void rebind(ArrayList<LocalAppInfo> list) {
        this.mUpdateAllViewController.rebind(list);
    }

    public void unbind() {
        this.mUpdateAllViewController.unbind();
    }
}
