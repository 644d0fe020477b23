/*
 * Shows an app's mini card as a full-window activity that dims what lies behind it. handleIntent
 * turns the launch intent into mParams, mPkgName and a RefInfo holding source, caller and tracking
 * details. onCreate reads those fields, so they must already be set before it chooses a style. It
 * then attaches the matching fragment under a tag equal to that style and plays the opening
 * animation. finish plays the animation in reverse, delays the real finish so the animation can
 * run, and removes the install and screen listeners; onDestroy broadcasts that the card closed.
 */
package com.xiaomi.appuniverse.ui.minicard;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.anotations.IntentFlag;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.BroadcastSender;
import com.xiaomi.appuniverse.model.MiniCardTypeConfig;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.receiver.ScreenReceiver;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.DetailMiniCardFragment;
import com.xiaomi.appuniverse.ui.detail.RenderingDurationFrameLayout;
import com.xiaomi.appuniverse.ui.minicard.data.IStyleChooser;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.SourcePackageUtil;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

@IntentFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP)
@PageSettings(
        pageTag = "minicard",
        swipeBackSupported = false,
        overrideBackAnim = false,
        needCheckUpdate = false,
        needShowSplash = false,
        needFinishAsTaskRoot = true
)
public class DetailMiniCardActivity extends BaseActivity implements IStyleChooser {

    private static final String TAG = "DetailMiniCardActivity";

    /**
     * Fields below are filled by handleIntent; mParams stays null if the intent had no data URI,
     * and finish checks for that case.
     */
    private ViewControl mViewControl;
    private String mPkgName;
    private Bundle mParams;
    private LocalAppManager.AppInstallRemoveListener mAppInstallRemoveListener;
    /**
     * Style named by the intent; when non-empty it overrides the per-caller config lookup.
     */
    private String mOverlayStyle;
    /**
     * Also used as the fragment tag and sent in the close broadcast.
     */
    private String mStyle;
    private String mAppClientId;
    private RefInfo mRefInfo;
    /**
     * Set only when the card was launched over the lock screen while the device was locked;
     * otherwise it stays null.
     */
    private ScreenReceiver.ScreenListener mScreenListener;

    /**
     * Opening scales the content from 0.8 to 1 and fades it in, while the window background
     * animates toward the dimmed color; closing runs the same steps in reverse and ends fully
     * transparent.
     */
    private void handleMiniCardAnimator(boolean isOpen) {
        int color = getResources().getColor(R.color.black_with_transparent);
        FrameLayout layout = (FrameLayout) findViewById(android.R.id.content);
        ObjectAnimator objectAnimatorScaleY;
        ObjectAnimator objectAnimatorAlpha;
        ObjectAnimator objectAnimatorScaleX;

        if (isOpen) {
            objectAnimatorScaleY = ObjectAnimator.ofFloat(layout, "scaleY", 0.8f, 1f);
            objectAnimatorAlpha = ObjectAnimator.ofFloat(layout, "alpha", 0f, 1f);
            objectAnimatorScaleX = ObjectAnimator.ofFloat(layout, "scaleX", 0.8f, 1f);
        } else {
            objectAnimatorScaleY = ObjectAnimator.ofFloat(layout, "scaleY", 1f, 0.8f);
            objectAnimatorAlpha = ObjectAnimator.ofFloat(layout, "alpha", 1f, 0f);
            objectAnimatorScaleX = ObjectAnimator.ofFloat(layout, "scaleX", 1f, 0.8f);
        }

        // Matches the 300 ms delay in finish, so the activity stays alive until the closing
        // animation ends.
        long duration = 300;
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);
        animatorSet.playTogether(objectAnimatorScaleX, objectAnimatorScaleY, objectAnimatorAlpha);
        animatorSet.start();

        // ValueAnimator.ofArgb needs API 21; older devices set the background at once with no
        // fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ValueAnimator anim = isOpen ? ValueAnimator.ofArgb(color) : ValueAnimator.ofArgb(color, 0);
            anim.setDuration(duration);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    getWindow().getDecorView().setBackgroundColor((Integer) animation.getAnimatedValue());
                }
            });
            anim.start();
        } else {
            getWindow().getDecorView().setBackgroundColor(isOpen ? color : 0);
        }

    }

    /**
     * Looks up the exact package first, then the "default" key, and otherwise falls back to
     * "normal". For example, with the map {default: super} and a caller missing from it, the
     * result is "super". With an empty map the result is "normal".
     */
    @Override
    public String chooseStyleForPkg(String pkgName) {
        Map<String, String> styles = MiniCardTypeConfig.get().getConfigMap();
        if (styles.isEmpty()) {
            return "normal";
        }

        String style = styles.get(pkgName);
        if (TextUtils.isEmpty(style)) {
            style = styles.get("default");
        }

        return style == null ? "normal" : style;
    }

    @Override
    public void finish() {
        // super.finish is delayed so the closing animation stays visible, and
        // overridePendingTransition(0, 0) stops the system transition from playing over it.
        ThreadUtils.runOnMainThreadDelayed(() -> super.finish(), 300L);
        overridePendingTransition(0, 0);

        handleMiniCardAnimator(false);

        // Listeners are removed right away rather than after the delay, so an install or
        // screen-off event during the 300 ms cannot call finish again.
        LocalAppManager.getManager().removeInstallRemoveListener(
                mAppInstallRemoveListener);

        ScreenReceiver.getInstance().removeScreenListener(mScreenListener);
        // Clears the keep-screen-on flag only when handleIntent set it from the same parameter.
        if (mParams != null && mParams.getBoolean("keepScreenOn")) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public ViewControl getViewControl() {
        return mViewControl;
    }

    /**
     * Returns false when the intent has no data URI or no packageName. Returns true only after
     * mParams, mPkgName, mRefInfo, mViewControl and mAppClientId have all been filled.
     */
    @Override
    public boolean handleIntent(boolean success) {
        super.handleIntent(success);

        Intent i = getIntent();
        if (i.getData() == null) {
            Log.i(TAG, "data is null!!");
            return false;
        }

        mParams = ExtraParser.parseOpenAndDownloadIntent(i);
        mPkgName = mParams.getString("packageName");
        if (!com.xiaomi.appuniverse.util.TextUtils.isEmpty(mPkgName)) {
            if (mParams.getBoolean("keepScreenOn")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // Shows the card over the lock screen. On API 27 and above, setShowWhenLocked is
            // called as well as setting the window flag.
            if (mParams.getBoolean("StartActivityWhenLocked", false)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    setShowWhenLocked(true);
                }
                // When the device is currently locked, turning the screen off closes the card; the
                // finish call is posted to the main thread.
                if (Client.isLocked()) {
                    mScreenListener = new ScreenReceiver.ScreenListener() {
                        @Override
                        public void onScreenOff() {
                            ThreadUtils.runOnMainThread(() -> DetailMiniCardActivity.this.finish());
                        }

                        @Override
                        public void onScreenOn() {

                        }
                    };
                    ScreenReceiver.getInstance().addScreenListener(mScreenListener);
                }
            }

            String newSourcePackage = getSourcePackage();
            String srcPkgChain = mParams.getString("sourcePackageChain");
            // Adds the current source package to the incoming chain. The same chain goes into both
            // the RefInfo extras and the tracking params.
            srcPkgChain = SourcePackageUtil.Companion.updateSourcePackageChain(newSourcePackage, srcPkgChain);
            mOverlayStyle = mParams.getString("overlayStyle");

            mRefInfo = RefInfo.createFromIntent(i, getCallingPackage());
            mRefInfo.addExtraParam("sourcePackage", newSourcePackage);
            mRefInfo.addExtraParam("sourcePackageChain", srcPkgChain);
            mRefInfo.addExtraParam("StartActivityWhenLocked", mParams.getBoolean("StartActivityWhenLocked", false));
            mRefInfo.addExtraParam("finishWhenInstalled", mParams.getBoolean("finishWhenInstalled", false));
            mRefInfo.addExtraParam("entrance", "minicard");
            // getBoolean without a default returns false when the key is absent.
            mRefInfo.addExtraParam("launchWhenInstalled", mParams.getBoolean("launchWhenInstalled"));

            mViewControl = new ViewControl(mParams);
            mAppClientId = mParams.getString("appClientId");

            mRefInfo.addExtraParam("callerSignature", PkgUtils.getSignature(getCallingPackage()));

            // Tracking parameters attached to mRefInfo for this launch.
            HashMap<String, Object> params = new HashMap<>();
            params.put("launch_source_package", newSourcePackage);
            params.put("launch_source_package_chain", srcPkgChain);
            params.put("ref", ExtraParser.getStringFromIntent(i,
                    "ref", "otherApp"));
            params.put("launch_ref", mPageRef);
            params.put("app_client_id", mAppClientId);
            params.put("activity_reinitialized", isActivityReinitialized());
            // ignore_cancel_status is added only when ignoreCancelType is exactly 0; a missing
            // value gives -1 and leaves it out.
            if (ExtraParser.getIntFromIntent(i, "ignoreCancelType", -1) == 0) {
                params.put("ignore_cancel_status", 0);
            }

            mRefInfo.addLocalOneTrackParams(params);

            return true;
        }
        Log.i(TAG, "packageName is empty.");
        return false;
    }

    @Override
    public void onBackPressed() {
        // Stores the back press time in the intent extras before the base class handles the back
        // press.
        getIntent().putExtra("dm_back_timestamp", SystemClock.elapsedRealtime());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addFinalNoBlockBackListener(() -> {
            RenderingDurationFrameLayout.Companion.trackCancelIfNeeded(isFromExternal(), mRefInfo, getIntent());
            return true;
        });
        // The root layout takes the android.R.id.content id. Both the animator's findViewById and
        // the fragment replace below look the layout up by this id.
        FrameLayout layout = new FrameLayout(this);
        layout.setId(android.R.id.content);
        setContentView(layout);

        layout.setContentDescription(context().getString(R.string.window_close));
        // Taps that reach the root layout itself are treated as back, with exit_type set to
        // "translucent_area".
        layout.setOnClickListener(v -> {
            if (mRefInfo != null) {
                mRefInfo.addTransmitParam("exit_type", "translucent_area");
            }
            onBackPressed();
        });

        // Finishes the card when the watched package is installed, but only if finishWhenInstalled
        // was true in the intent.
        mAppInstallRemoveListener = new LocalAppManager.AppInstallRemoveListener() {
            @Override
            public void onAppInstalled(String pkgName) {
                if (mRefInfo == null) {
                    return;
                }
                boolean finishWhenInstalled = mRefInfo.getExtraParamAsBoolean("finishWhenInstalled");
                if (finishWhenInstalled && TextUtils.equals(pkgName, mPkgName)) {
                    ThreadUtils.runOnMainThread(() -> DetailMiniCardActivity.this.finish());
                }
            }

            @Override
            public void onAppRemoved(String pkgName) {
                // ignore
            }
        };
        LocalAppManager.getManager().addInstallRemoveListener(mAppInstallRemoveListener);

        String callerPkg = getCallingPackage();
        if (!TextUtils.isEmpty(mOverlayStyle)) {
            mStyle = mOverlayStyle;
        } else {
            mStyle = chooseStyleForPkg(callerPkg);
        }

        Log.i(TAG, String.format("calling package [%s] choose style [%s]", callerPkg, mStyle));

        handleMiniCardAnimator(true);

        Fragment fragment;
        FragmentManager fm = getSupportFragmentManager();
        // Looking up the fragment by its style tag reuses a fragment the manager already holds; a
        // new one is built only when none exists.
        fragment = fm.findFragmentByTag(mStyle);
        if (fragment == null) {
            // The "super" style receives its inputs in a Bundle; any other style uses
            // DetailMiniCardFragment's factory method.
            if (mStyle.equals("super")) {
                Bundle arg = new Bundle();
                arg.putString("packageName", mPkgName);
                arg.putString("pageName", getPageTag());
                arg.putString("pageRef", getPageRef());
                arg.putString("sourcePackage", getSourcePackage());
                arg.putString("callerPackage", callerPkg);
                arg.putParcelable("refInfo", mRefInfo);
                arg.putParcelable("data", getIntent().getData());
                arg.putString("appClientId", mAppClientId);
                arg.putBoolean("ext_useCache", mParams.getBoolean("ext_useCache", false));

                fragment = SuperDetailMiniCardFragment.getInstance(arg);
            } else {
                fragment = DetailMiniCardFragment.getInstance(getIntent().getData(), mRefInfo, mPkgName, callerPkg, mAppClientId);
            }
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(android.R.id.content, fragment, mStyle);
        // Commits even after the state has been saved instead of throwing, at the cost that the
        // transaction may be lost.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Broadcasts the package, the caller and the style shown once the activity is destroyed.
        BroadcastSender.MiniCard.sendWhenCardClosed(mPkgName, null, getCallingPackage(), mStyle);
    }

    @Override
    public int getDarkTheme() {
        return R.style.Phone_Theme_NoTitle_Dark_DetailMiniCard;
    }

    @Override
    public boolean needCheckAppPrivacy() {
        return false;
    }

    @Override
    protected BackConfig onCreateDefaultBackConfig() {
        return null;
    }
}
