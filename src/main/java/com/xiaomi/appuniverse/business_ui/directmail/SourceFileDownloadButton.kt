/*
 * Provides a button that downloads an app's source file once it has been bound to a fragment
 * context and app detail. A click rejects a blank file name, or starts a security auth step when a
 * manager is set and the auth type is nonzero, or else calls doDownLoad directly. The auth
 * manager's callback calls doDownLoad again when it reports -1. doDownLoad checks write-storage
 * permission below Android 11 and starts the download on a background task. It then shows a toast
 * on the main thread, may open the ads screen, and finishes the activity. A separate countdown
 * keeps the button disabled for a few seconds.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.settings.permission.checkWriteStorageOrShowDialog
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.SecurityAuthManager
import com.xiaomi.appuniverse.util.ThreadUtils
import java.lang.ref.WeakReference

class SourceFileDownloadButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatButton(context, attrs) {

    /**
     * When set, a blank value blocks the click, and its text becomes the file name passed to the
     * download helper.
     */
    internal var mFileNameEditText: EditText? = null
    private var mAppDetailInfo: AppDetailV3? = null
    private var mNativeContext: INativeFragmentContext<BaseFragment>? = null
    private var mDownloadItemName: String? = null


    /**
     * Clicks go to auth instead of downloading only when this is non-null and mAuthType is
     * nonzero.
     */
    var mSecurityAuthManager: SecurityAuthManager? = null
    /**
     * A value of 0 means no auth step; it is changed only through setAuthType.
     */
    private var mAuthType: Int = 0

    init {
        gravity = Gravity.CENTER
        // Sets 20px of horizontal padding and keeps the existing vertical padding.
        setPadding(20, top, 20, bottom)
        ellipsize = TextUtils.TruncateAt.END
        maxLines = 1
        typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Passes the package name and app id only when appInfo exists; with no context from the UI it
     * returns without launching anything.
     */
    internal fun startAdsActivity(nativeContext: INativeFragmentContext<*>, appDetail: AppDetailV3) {
        val context = nativeContext.uiContext.getContext() ?: return
        val intent = Intent(context, SourceFileDownloadAdsActivity::class.java)
        val appInfo = appDetail.appInfo
        if (appInfo != null) {
            intent.putExtra("packageName", appInfo.getPackageName())
            intent.putExtra("appId", appInfo.getAppId())
        }
        context.startActivity(intent)
    }

    /**
     * doDownLoad relies on the context and detail stored here, so clicks and auth callbacks do
     * nothing useful before this call.
     */
    fun bindListener(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appDetail: AppDetailV3,
        editFilename: EditText? = null,
        itemName: String? = null,
        pageTitle: String? = null
    ) {
        mNativeContext = iNativeContext
        mAppDetailInfo = appDetail
        mFileNameEditText = editFilename
        mDownloadItemName = itemName
        setOnClickListener {
            mFileNameEditText?.let {
                if (it.text.toString().isBlank()) {
                    MarketApp.showToast(
                        iNativeContext.uiContext.getString(R.string.file_name_can_not_null),
                        Toast.LENGTH_LONG
                    )
                    return@setOnClickListener
                }
            }

            // For example, with a manager set and mAuthType 2, the click calls startAuth and
            // nothing downloads until the callback later reports -1.
            mSecurityAuthManager?.let {
                if (mAuthType != 0) {
                    it.startAuth(
                        mAuthType,
                        appDetail.appInfo?.getPackageName(),
                        pageTitle
                    )
                    return@setOnClickListener
                }
            }

            doDownLoad()
        }
    }

    /**
     * Copies the fields into locals, so the background task uses the values present at call time.
     * If bindListener was never called it returns silently. The click is tracked right after the
     * task is scheduled, whatever the download result.
     */
    fun doDownLoad() {
        val nativeContext = mNativeContext
        val mAppDetailInfo = mAppDetailInfo
        if (nativeContext != null && mAppDetailInfo != null) {
            // The weak reference stops the task from keeping the fragment context alive; if the
            // context is collected, the task ends without downloading.
            val contextRef = WeakReference(nativeContext)
            ThreadUtils.runInAsyncTask(Runnable {
                val context = contextRef.get() ?: return@Runnable
                // With no source file info the task stops, and no toast or error is shown.
                val fileInfo = mAppDetailInfo.sourceFileInfo ?: return@Runnable
                // Write-storage permission is only requested below Android 11
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    val reason = AppGlobals.getString(R.string.msg_write_storage_permission_for_directmail)
                    val permissionTip = mAppDetailInfo.browserPermissionTip
                    // Uses the generic permission reason when the page supplies no tip or a blank
                    // one.
                    val permissionTipContent = if (permissionTip.isNullOrBlank()) {
                        reason
                    } else mAppDetailInfo.browserPermissionTip
                    val checkPermission = checkWriteStorageOrShowDialog(
                        nativeContext.uiContext.getActivity(),
                        permissionTipContent
                    )
                    if (!checkPermission) {
                        Log.i(
                            TAG,
                            "download failed, because permission denied"
                        )
                        return@Runnable
                    }
                }
                // Read on the background thread; it is null when no field was bound, and that null
                // goes to the helper.
                val fileName = mFileNameEditText?.text?.toString()
                val result =
                    SourceFileDownloadHelper.startDownload(context, fileInfo, fileName)
                ThreadUtils.runOnMainThread(Runnable {
                    if (result) {
                        // If the activity is gone, the success toast, the ads screen and finish
                        // are all skipped.
                        val activity = context.uiContext.getActivity() ?: return@Runnable
                        DownloadSourceFileHintManager.showSourceFileDownloadStartToast()
                        if (!mAppDetailInfo.isBrowserSourceFileAdOff()) {
                            startAdsActivity(context, mAppDetailInfo)
                        } else {
                            Log.i(
                                TAG,
                                "${fileInfo.sourceFileName}  isBrowserSourceFileAdOff = true"
                            )
                        }
                        activity.finish()
                    } else {
                        MarketApp.showToast(
                            AppGlobals.getContext().getString(R.string.download_fail),
                            Toast.LENGTH_LONG
                        )
                    }
                })
            })

            // Falls back to the default download label when bindListener received no item name.
            val itemName = mDownloadItemName ?: AppGlobals.getContext().resources.getString(
                R.string.app_source_file_download
            )
            DetailTrackUtils.trackDownloadGuideButtonClick(
                itemName,
                nativeContext.pageRefInfo
            )
        }
    }

    fun setAuthType(type: Int) {
        this.mAuthType = type
    }

    fun setupSecurityAuthManager(securityAuthManager: SecurityAuthManager) {
        this.mSecurityAuthManager = securityAuthManager
        // Only a result of -1 starts the download; any other value is ignored.
        securityAuthManager.setCallBack {
            if (it == -1) {
                doDownLoad()
            }
        }
    }

    fun startClickableCountDown() {
        // The first tick runs at once on the calling thread and touches the view; later ticks are
        // posted to the main looper.
        CountdownRunnable(this, 5).run()
    }

    /**
     * With a value of 5, it shows 5, 4, 3, 2 and 1 one second apart while disabled. At 0 it
     * restores the text and colour and enables the button. The chain stops if the button has been
     * collected.
     */
    private class CountdownRunnable(button: SourceFileDownloadButton, second: Int) : Runnable {
        var sec = second
        private val buttonReference = WeakReference(button)
        private val handler = Handler(Looper.getMainLooper())
        override fun run() {
            buttonReference.get()?.let {
                if (sec > 0) {
                    it.text = it.getResources()
                        .getString(R.string.risk_apk_download_count_down, sec.toString())
                    it.setTextColor(it.getResources().getColor(R.color.color_10_transparent))
                    it.isEnabled = false
                    // Decrements before posting, so the next tick shows one second less.
                    sec--
                    handler.postDelayed(this, 1000)
                } else {
                    it.setTextColor(it.getResources().getColor(R.color.color_80_transparent))
                    it.text = it.getResources().getString(R.string.risk_apk_download)
                    it.isEnabled = true
                }
            }
        }
    }

    companion object {
        private const val TAG = "SourceFileDownloadButton"
    }
}
