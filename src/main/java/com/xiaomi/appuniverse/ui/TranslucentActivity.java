/*
 * Shows a single prompt inside a transparent activity and reports the user's answer to whoever
 * started it. The static showActivity overloads pack a show type, an optional target intent and a
 * ResultReceiver into extras and start either the Inner or the Outer subclass. onCreate reads
 * these back, or forces the benefit-float type for a "benefitfloat" data URI, and showDialog picks
 * the dialog or fragment for that type. Prompts set the shared resultCode through button
 * callbacks, permission or elderly-mode callbacks, onActivityResult or a ResultInfo event bus
 * post. onDestroy sends the last value once to the receiver. The static isShowing flag is set at
 * the end of onCreate and cleared in onDestroy.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.nospace.NoSpaceFragment;
import com.xiaomi.appuniverse.business_core.update.self.SelfUpdateDialogFragment;
import com.xiaomi.appuniverse.business_core.update.self.SelfUpdateManager;
import com.xiaomi.appuniverse.receiver.HomeKeyReceiver;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.ElderlyModeCallback;
import com.xiaomi.appuniverse.util.PermissionUtils;
import com.xiaomi.appuniverse.util.UIUtils;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;

import miuix.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public abstract class TranslucentActivity extends BaseActivity {

    /**
     * Host of an incoming data URI that selects TYPE_SHOW_BENEFIT_FLOAT in onCreate. It wins over
     * any show type in the extras, and no result receiver is read in that case.
     */
    private static final String BENEFIT_FLOAT_HOST = "benefitfloat";

    private static final String DIALOG_ARG_MESSAGE = "arg_message";

    private static final String EXTRA_SHOW_TYPE = "showType";
    private static final String EXTRA_SHOW_DESC = "showDesc";
    private static final String EXTRA_RESULT_RECEIVER = "result_receiver";

    /**
     * 判断当前界面是正在显示
     */
    public static boolean isShowing = false;


    /**
     * 显示包名不匹配对话框
     */
    @Deprecated
    public static final int TYPE_SHOW_INCOMATIBLE_TIPS = 1;
    /**
     * 申请存储权限对话框
     */
    public static final int TYPE_SHOW_REQUEST_PERMISSION = 2;
    /**
     * 关闭或开启老人模式
     */
    public static final int TYPE_SHOW_ELDERLY_DIALOG = 3;
    /**
     * 显示自更新安装引导页
     */
    public static final int TYPE_SHOW_INSTALL_SELF_DIALOG = 4;
    /**
     * 提示手机存储空间不足
     */
    public static final int TYPE_SHOW_NO_SPACE_DIALOG = 5;
    /**
     * 显示自更新引导页
     */
    public static final int TYPE_SHOW_SELF_UPDATE_DIALOG = 6;
    /**
     * APP包名不匹配对话框
     */
    public static final int TYPE_SHOW_INCOMATIBLE_TIPS_INNER = 7;
    /**
     * 显示福利浮窗
     */
    public static final int TYPE_SHOW_BENEFIT_FLOAT = 8;
    /**
     * APP包名不匹配对话框，无APK下载数据
     */
    public static final int TYPE_SHOW_INCOMATIBLE_NO_APK_DOWNLOAD_INFO = 9;
    /**
     * 多链接下载提示对话框
     */
    public static final int TYPE_SHOW_MULTI_LINK_DIALOG = 10;

    /**
     * onActivityResult adopts the child's result code and finishes only for requests made with
     * this code; other request codes are passed to the superclass alone.
     */
    private static final int REQUEST_CODE = 100;

    /**
     * Comes from the "showType" extra, or is forced to TYPE_SHOW_BENEFIT_FLOAT by the URI host.
     * With neither, it stays 0, which has no case in showDialog and finishes at once.
     */
    private int showType;

    /**
     * Public so nested fragments and anonymous callbacks can write it. It starts as
     * RESULT_CANCELED, so a prompt closed without any write reports cancel. The last write before
     * onDestroy is the value sent.
     */
    public int resultCode = Activity.RESULT_CANCELED;

    /**
     * Receives exactly one send from onDestroy, and is then dropped. It stays null for the
     * benefit-float URI path and when no receiver was packed, so nothing is reported then.
     */
    private ResultReceiver resultReceiver;

    /**
     * Same as the three-argument form with no target intent, so the "targetIntent" extra is
     * absent.
     */
    public static void showActivity(ResultReceiver resultReceiver, int showType) {
        showActivity(resultReceiver, showType, null);
    }

    /**
     * The target intent is stored under "targetIntent", where showIncompatibleInnerDialog looks
     * for it. The receiver is stored even when it is null.
     */
    public static void showActivity(ResultReceiver resultReceiver, int showType, Intent targetIntent) {
        Bundle args = new Bundle();
        if (targetIntent != null) {
            args.putParcelable("targetIntent", targetIntent);
        }
        args.putInt(EXTRA_SHOW_TYPE, showType);
        args.putParcelable(EXTRA_RESULT_RECEIVER, resultReceiver);
        showActivity(args, showType);
    }

    /**
     * Synchronized on the class, so concurrent callers run the kill-then-start sequence one at a
     * time. Types 1 and 2 go to the Outer subclass and every other value goes to Inner. For
     * example, TYPE_SHOW_NO_SPACE_DIALOG (5) starts TranslucentActivityInner.
     */
    public static synchronized void showActivity(Bundle args, int showType) {
        // Asks ActivityMonitor to end any active instance registered under this class's simple
        // name before the new one is started.
        ActivityMonitor.killIfActive(TranslucentActivity.class.getSimpleName());

        if (showType == TYPE_SHOW_INCOMATIBLE_TIPS || showType == TYPE_SHOW_REQUEST_PERMISSION) {
            showActivityOuter(args);
        } else {
            showActivityInner(args);
        }
    }

    /**
     * Starts from the application context held by AppGlobals. That is why FLAG_ACTIVITY_NEW_TASK
     * is set: Android requires it when starting an activity from a non-activity context.
     */
    public static void showActivityInner(Bundle args) {
        Context context = AppGlobals.getContext();
        Intent intent = new Intent(context, TranslucentActivityInner.class);
        if (args != null) {
            intent.putExtras(args);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * NEW_TASK combined with MULTIPLE_TASK makes Android create a fresh task for each launch
     * instead of reusing an existing one.
     */
    public static void showActivityOuter(Bundle args) {
        Context context = AppGlobals.getContext();
        Intent intent = new Intent(context, TranslucentActivityOuter.class);
        if (args != null) {
            intent.putExtras(args);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    /**
     * Only the install-self case uses savedInstanceState. Any value without a case, including 0
     * when no extras arrived, finishes immediately and reports the default RESULT_CANCELED.
     */
    private void showDialog(Bundle savedInstanceState) {
        switch (showType) {
            case TYPE_SHOW_REQUEST_PERMISSION:
                requireStoragePermission();
                break;
            case TYPE_SHOW_ELDERLY_DIALOG:
                showElderlyDialog();
                break;
            case TYPE_SHOW_INSTALL_SELF_DIALOG:
                showInstallSelfDialog(savedInstanceState);
                break;
            case TYPE_SHOW_NO_SPACE_DIALOG:
                showNoSpaceDialog();
                break;
            case TYPE_SHOW_SELF_UPDATE_DIALOG:
                showSelfUpdateDialog();
                break;
            case TYPE_SHOW_INCOMATIBLE_TIPS_INNER:
                showIncompatibleInnerDialog(true);
                break;
            case TYPE_SHOW_BENEFIT_FLOAT:
                showNoBenefitFloatDialog();
                break;
            case TYPE_SHOW_INCOMATIBLE_NO_APK_DOWNLOAD_INFO:
                showIncompatibleInnerDialog(false);
                break;
            case TYPE_SHOW_MULTI_LINK_DIALOG:
                showMultiLinkDialog();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * The permission outcome maps to the result: granted gives RESULT_OK, refused gives
     * RESULT_CANCELED. Both paths finish, so onDestroy delivers the code.
     */
    private void requireStoragePermission() {
        PermissionUtils.requireStoragePermission((UIContext) this, new PermissionUtils.PermissionRequestCallback() {
            @Override
            public void onPermissionGranted() {
                resultCode = Activity.RESULT_OK;
                finish();
            }

            @Override
            public void onPermissionRefused() {
                resultCode = Activity.RESULT_CANCELED;
                finish();
            }
        });
    }

    /**
     * Positive maps to RESULT_OK and negative to RESULT_CANCELED; both finish so onDestroy reports
     * the choice.
     */
    private void showElderlyDialog() {
        ElderChecker.INSTANCE.showElderlyModeDialog(this, new ElderlyModeCallback() {
            @Override
            public void onPositive() {
                resultCode = Activity.RESULT_OK;
                finish();
            }

            @Override
            public void onNegative() {
                resultCode = Activity.RESULT_CANCELED;
                finish();
            }
        });
    }

    /**
     * The message comes from the "showDesc" extra of the nested target intent, not from this
     * activity's own extras. Without a target intent it returns before any dialog is shown.
     * hasApkDownloadInfo only controls whether the confirm button exists.
     */
    private void showIncompatibleInnerDialog(boolean hasApkDownloadInfo) {
        Intent targetIntent = getIntent().getParcelableExtra("targetIntent");
        if (targetIntent == null) {
            return;
        }
        String desc = targetIntent.getStringExtra(EXTRA_SHOW_DESC);

        IncompatibleInnerFragment dialogFragment = new IncompatibleInnerFragment();
        dialogFragment.setHasApkDownloadInfo(hasApkDownloadInfo);

        Bundle args = new Bundle();
        args.putString(DIALOG_ARG_MESSAGE, desc);
        dialogFragment.setArguments(args);
        // Uses the platform fragment manager because BaseDialogFragment extends
        // android.app.DialogFragment. The multi-link, benefit and no-space fragments use the
        // support manager instead.
        dialogFragment.show(getFragmentManager(), "incompatibleInner");

        UIUtils.setTranscluentNavigation(this, true);
    }

    /**
     * The dialog is added only on a fresh start, because on recreation the fragment manager
     * restores the existing one. The restored fragment has no CallBack, since the listener lives
     * only in a field, so its clicks are not recorded.
     */
    private void showInstallSelfDialog(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            InstallSelfFragment dialogFragment = new InstallSelfFragment();
            dialogFragment.addOnCallbackListener(new BaseDialogFragment.CallBack() {
                @Override
                public void negative() {
                    SelfUpdateManager.Companion.getInstance().recordInstallClickInfo("selfInstallCancel");
                }

                @Override
                public void positive() {
                    SelfUpdateManager.Companion.getInstance().recordInstallClickInfo("selfInstall");
                }
            });
            dialogFragment.show(getFragmentManager(), "installSelf");

            // Records one view event per fresh display; recreation does not record it again.
            SelfUpdateManager.Companion.getInstance().recordInstallViewInfo();
        }
        UIUtils.setTranscluentNavigation(this, true);
    }

    private void showMultiLinkDialog() {
        MultiLinkFragment multiLinkFragment = new MultiLinkFragment();
        // No result is written here, so the receiver gets RESULT_CANCELED unless the fragment
        // posts a ResultInfo event.
        multiLinkFragment.show(getSupportFragmentManager(), "multiLink");

        UIUtils.setTranscluentNavigation(this, true);
    }

    /**
     * The fragment replaces the whole content view instead of floating as a dialog.
     * commitAllowingStateLoss avoids an exception when state was already saved, at the cost of the
     * change possibly being lost.
     */
    private void showNoBenefitFloatDialog() {
        BenefitFloatFragment noBenefitFat = new BenefitFloatFragment();
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, noBenefitFat);
        transaction.commitAllowingStateLoss();
        UIUtils.setTranscluentNavigation(this, true);
    }

    /**
     * Uses the same content replacement as the benefit float. When the screen is in landscape, it
     * also requests portrait orientation.
     */
    private void showNoSpaceDialog() {
        NoSpaceFragment fragment = new NoSpaceFragment();
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment);
        transaction.commitAllowingStateLoss();
        if (UIUtils.isLandscape(this)) {
            //设置为竖屏模式
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        UIUtils.setTranscluentNavigation(this, true);
    }

    private void showSelfUpdateDialog() {
        SelfUpdateDialogFragment dialog = new SelfUpdateDialogFragment();
        dialog.show(getFragmentManager(), "selfUpdateDialog");

        UIUtils.setTranscluentNavigation(this, true);
    }

    /**
     * Copies the child activity's code into the field and finishes, so the receiver gets the
     * child's answer; this.resultCode distinguishes the field from the parameter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            this.resultCode = resultCode;
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri data = intent.getData();
        Bundle bundle = intent.getExtras();
        // A URI with the benefit host takes priority over the extras. Otherwise, with no extras at
        // all, showType stays 0 and the receiver stays null.
        if (data != null && BENEFIT_FLOAT_HOST.equals(data.getHost())) {
            showType = TYPE_SHOW_BENEFIT_FLOAT;
        } else if (bundle != null) {
            resultReceiver = bundle.getParcelable(EXTRA_RESULT_RECEIVER);
            showType = bundle.getInt(EXTRA_SHOW_TYPE, 0);
        }

        showDialog(savedInstanceState);

        // Registers after the prompt is shown so ResultInfo events reach onResult. The matching
        // unregister happens in onDestroy.
        EventBusWrapper.register(this);
        isShowing = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusWrapper.unregister(this);
        // The result is sent with null data; clearing the field guarantees a single delivery.
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, null);
            resultReceiver = null;
        }
        isShowing = false;
    }

    /**
     * Any ResultInfo posted while this instance is registered replaces resultCode on the main
     * thread. It does not finish the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResult(ResultInfo resultInfo) {
        resultCode = resultInfo.resultCode;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the type 7 incompatible prompt finishes when the activity stops; the
        // no-download-info variant (9) does not.
        if (showType == TYPE_SHOW_INCOMATIBLE_TIPS_INNER) {
            finish();
        }
    }

    /**
     * Base for the alert-style prompts. The subclass returns a Bundle from getDialogArguments, and
     * onCreateDialog turns it into an AlertDialog. The title and message keys carry strings, while
     * the button keys carry string resource ids.
     */
    public static abstract class BaseDialogFragment extends DialogFragment implements
        DialogInterface.OnKeyListener {

        public static final String ARG_TITLE_RES = "titleRes";
        public static final String ARG_MESSAGE_RES = "messageRes";
        public static final String ARG_CANCELABLE = "cancelable";
        public static final String ARG_CANCELABLE_TOUCH_OUTSIDE = "cancelableTouchOutside";
        public static final String ARG_NEGATIVE_BUTTON_RES = "negativeBtnRes";
        public static final String ARG_POSITIVE_BUTTON_RES = "positiveBtnRes";

        public static final boolean ARG_CANCELABLE_DEFAULT = true;
        /**
         * Assigned in onCreateDialog before getDialogArguments runs, which subclasses rely on to
         * read resources and write resultCode. It is null before that point.
         */
        TranslucentActivity activity;

        private CallBack callBack = null;

        public abstract Bundle getDialogArguments();

        /**
         * Holds a single listener; a later call replaces the earlier one.
         */
        void addOnCallbackListener(CallBack callback) {
            this.callBack = callback;
        }

        /**
         * activity must be set before getDialogArguments is called. Cancelable defaults to true
         * when the key is absent.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            activity = (TranslucentActivity) getActivity();
            Bundle arguments = getDialogArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(
                activity, R.style.AlertDialog_Theme_DayNight);

            setCancelable(arguments.getBoolean(ARG_CANCELABLE, ARG_CANCELABLE_DEFAULT));
            builder.setTitle(arguments.getString(ARG_TITLE_RES));
            builder.setMessage(arguments.getString(ARG_MESSAGE_RES));
            // A missing key reads as 0, so no negative button is added. For example,
            // IncompatibleInnerFragment with mHasApkDownloadInfo false omits the key and gets only
            // the close button.
            if (arguments.getInt(ARG_NEGATIVE_BUTTON_RES) != 0) {
                builder.setNegativeButton(arguments.getInt(ARG_NEGATIVE_BUTTON_RES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callBack != null) {
                            callBack.negative();
                        }
                        // The callback runs first, then the result is set and the host finishes,
                        // so onDestroy sends RESULT_CANCELED.
                        activity.resultCode = Activity.RESULT_CANCELED;
                        activity.finish();
                    }
                });
            }
            builder.setPositiveButton(arguments.getInt(ARG_POSITIVE_BUTTON_RES),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callBack != null) {
                            callBack.positive();
                        }
                        // Same order as the negative button, but the host reports RESULT_OK.
                        activity.resultCode = Activity.RESULT_OK;
                        activity.finish();
                    }
                });

            AlertDialog dialog = builder.create();
            dialog.setOnKeyListener(this);

            // Defaults to true; InstallSelfFragment sets false so an outside touch does not close
            // it.
            dialog.setCanceledOnTouchOutside(arguments.getBoolean(ARG_CANCELABLE_TOUCH_OUTSIDE, true));

            return dialog;
        }

        /**
         * Every dismissal, whether by button, back key or outside touch, finishes the host, and
         * onDestroy then reports the current resultCode.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            activity.finish();
        }

        /**
         * Receives the button choice before the host finishes; only showInstallSelfDialog attaches
         * one.
         */
        interface CallBack {
            void negative();
            void positive();
        }
    }


    public static class IncompatibleInnerFragment extends BaseDialogFragment {

        /**
         * Set through setHasApkDownloadInfo before show. It is not stored in the arguments, so a
         * recreated fragment reads false.
         */
        boolean mHasApkDownloadInfo = false;

        @Override
        public Bundle getDialogArguments() {
            Bundle arguments = getArguments();
            // Falls back to an empty message when the key is missing.
            String message = arguments.getString(DIALOG_ARG_MESSAGE, "");
            Bundle dialogArguments = new Bundle();
            dialogArguments.putString(ARG_TITLE_RES,
                activity.getResources().getString(R.string.dialog_inner_message_title));
            dialogArguments.putString(ARG_MESSAGE_RES,
                message);
            // 没有apk下载数据时不提供"确认"按钮
            if (mHasApkDownloadInfo) {
                dialogArguments.putInt(ARG_NEGATIVE_BUTTON_RES,
                    R.string.dialog_inner_message_confirm);
            }
            dialogArguments.putInt(ARG_POSITIVE_BUTTON_RES, R.string.window_close);
            dialogArguments.putBoolean(ARG_CANCELABLE, true);

            // RESULT_OK is written as soon as the dialog is built, so back, an outside touch and
            // the close button all report OK. Only the confirm button, which is the negative
            // button, changes it to RESULT_CANCELED.
            activity.resultCode = Activity.RESULT_OK;

            return dialogArguments;
        }

        public void setHasApkDownloadInfo(boolean hasApkDownloadInfo) {
            mHasApkDownloadInfo = hasApkDownloadInfo;
        }

        /**
         * Returns false for every key, so back falls through to the dialog's default cancel, which
         * dismisses it and finishes the host.
         */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean handledKey = false;

            return handledKey;
        }
    }

    /**
     * 确认安装自更新界面
     */
    public static class InstallSelfFragment extends BaseDialogFragment implements HomeKeyReceiver.OnHomeListener {


        /**
         * No title is set. Cancel is the negative button and install is the positive one. Outside
         * touches are disabled, but the dialog stays cancelable by default.
         */
        @Override
        public Bundle getDialogArguments() {
            Bundle dialogArguments = new Bundle();
            dialogArguments.putString(ARG_MESSAGE_RES,
                activity.getResources().getString(R.string.dialog_message_self_update));
            dialogArguments.putInt(ARG_NEGATIVE_BUTTON_RES,
                R.string.dialog_install_btn_cancel);
            dialogArguments.putInt(ARG_POSITIVE_BUTTON_RES,
                R.string.dialog_install_btn_immediately);
            dialogArguments.putBoolean(ARG_CANCELABLE_TOUCH_OUTSIDE, false);

            return dialogArguments;
        }

        /**
         * Home-key registration is paired with the removal in onDestroy so the singleton receiver
         * does not keep this fragment after it is gone.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            HomeKeyReceiver.getInstance().addOnHomeListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            HomeKeyReceiver.getInstance().removeOnHomeListener(this);
        }

        @Override
        public void onHomeKeyPressed() {
            SelfUpdateManager.Companion.getInstance().recordInstallClickInfo("selfInstallHome");
        }

        /**
         * On back it records the event, dismisses the dialog, sets RESULT_CANCELED and finishes.
         * The code is set before onDestroy can run, so the receiver gets cancel. Returning true
         * stops the dialog from also handling the key.
         */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean handledKey = false;

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                SelfUpdateManager.Companion.getInstance().recordInstallClickInfo("selfInstallBack");
                dismiss();
                activity.resultCode = Activity.RESULT_CANCELED;
                activity.finish();
                handledKey = true;
            }

            return handledKey;
        }
    }

    /**
     * Event posted on the event bus; every registered TranslucentActivity copies its resultCode in
     * onResult.
     */
    public static class ResultInfo {
        public int resultCode;

        public ResultInfo(int resultCode) {
            this.resultCode = resultCode;
        }
    }
}
