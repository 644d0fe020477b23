/*
 * Displays a holding layout for one second, then opens a web search for the package name from
 * EXTRA_PACKAGE_NAME and finishes. The delayed launch is posted on a Handler from onResume and
 * cancelled by onBackPressed. An empty package name backs out at once from onCreate.
 */
package com.xiaomi.appuniverse.ui.detail;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.lang.ref.WeakReference;

public class AppNotRecordActivity extends BaseActivity {

    /**
     * Delay in milliseconds before the search starts.
     */
    private static final long LOADING_INTERNAL = 1000;

    public static final String EXTRA_PACKAGE_NAME = "package_name";

    private String packageName;

    /**
     * Held weakly. While the post is pending, the handler's queue holds the runnable strongly, so
     * a null get() means no launch is pending.
     */
    private WeakReference<Runnable> delayRunnable;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_not_recroid);
        packageName = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
        // Created before the empty check so the handler exists by the time onBackPressed runs.
        handler = new Handler();
        if (TextUtils.isEmpty(packageName)) {
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts only when no live runnable exists, so returning to the activity does not queue a
        // second launch.
        if (delayRunnable == null || delayRunnable.get() == null) {
            delayRunnable = new WeakReference<>(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent("android.intent.action.WEB_SEARCH");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(SearchManager.QUERY, packageName);
                        startActivity(intent);
                        finish();
                        // Clearing the reference lets a later onResume post again.
                        delayRunnable = null;
                    } catch (Exception e) {
                        // Debug builds surface a failed launch as a crash; other builds just back
                        // out.
                        if (MarketUtils.DEBUG) {
                            throw new RuntimeException("start activity exception.", e);
                        }
                        onBackPressed();
                    }
                }
            });

            handler.postDelayed(delayRunnable.get(), LOADING_INTERNAL);
        }
    }

    @Override
    public void onBackPressed() {
        // Removing the pending runnable stops a search from starting after the user leaves.
        if (delayRunnable != null && delayRunnable.get() != null) {
            handler.removeCallbacks(delayRunnable.get());
        }
        super.onBackPressed();
    }
}
