/*
 * A process-wide singleton that binds to the downloads provider's limit-speed service and forwards
 * speed-limit and sampling calls to it. bindLimitSpeedService starts the bind. The
 * ServiceConnection then stores the interface and notifies registered listeners on connect and
 * disconnect. Until the connection arrives there is no service: startLimitSpeedNow returns -1,
 * stopLimitSpeedNow does nothing, and startSampling starts a bind instead. Support is read from
 * the provider's manifest meta-data and cached after the first successful read.
 */
package com.xiaomi.appuniverse.data.thermal

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log

import com.android.providers.downloads.ILimitSpeedService

import java.util.concurrent.CopyOnWriteArraySet

class LimitSpeedManager private constructor() {

    /**
     * Written by the connection callbacks and read by the forwarding methods; volatile so other
     * threads see the latest binder or null.
     */
    @Volatile
    private var mLimitSpeedService: ILimitSpeedService? = null
    /**
     * Cached by isSupportLimitSpeed; stays UNINITIALIZED until the meta-data has been read without
     * an exception.
     */
    @Volatile
    private var xlSupportLimitSpeed = LimitSpeedSupportState.UNINITIALIZED

    /**
     * Copy-on-write, so the callbacks can iterate while listeners are being added; adding an equal
     * listener again keeps one entry.
     */
    private var limitSpeedListeners = CopyOnWriteArraySet<LimitSpeedListener>()

    /**
     * Set when a bind starts and cleared only in the connection callbacks, so
     * bindLimitSpeedService returns false in between.
     */
    @Volatile
    private var isBindingService = false

    private val mContext = AppGlobals.getContext()
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder?) {
            // Cleared even when the binder is null; in that case the stored service is left
            // unchanged.
            isBindingService = false
            if (iBinder != null) {
                try {
                    Log.i(TAG, "ILimitSpeedService onServiceConnected")
                    mLimitSpeedService = ILimitSpeedService.Stub.asInterface(iBinder)
                    for (listener in limitSpeedListeners) {
                        listener.onServiceConnected()
                    }
                } catch (e: Exception) {
                    // Because the loop sits inside the try, a listener that throws stops the
                    // notification of the listeners after it.
                    Log.e(TAG, "onServiceConnected exception $e")
                }
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            isBindingService = false
            // Without a service, isValidService is false and the start and stop calls do nothing
            // until the next connection.
            mLimitSpeedService = null
            for (listener in limitSpeedListeners) {
                listener.onServiceDisconnected()
            }
            Log.i(TAG, "ILimitSpeedService onServiceDisconnected")
        }
    }


    /**
     * The explicit package together with the action makes the bind resolve only within the
     * downloads provider.
     */
    private fun buildIntent(): Intent {
        val intent = Intent()
        intent.action = SERVICE_ACTION
        intent.setPackage(SERVICE_PACKAGE)
        return intent
    }

    @Synchronized
    fun addLimitSpeedListener(listener: LimitSpeedListener) {
        limitSpeedListeners.add(listener)
    }

    @Synchronized
    fun bindLimitSpeedService(): Boolean {
        if (isBindingService) {
            return false
        }

        var result = false
        try {
            Log.i(TAG, "start bind LimitSpeedService")
            isBindingService = true
            // The result only says whether the bind request was accepted; the binder arrives later
            // in onServiceConnected.
            result = mContext.bindService(buildIntent(), mServiceConnection, Context.BIND_AUTO_CREATE)
            Log.i(TAG, "Bind LimitSpeedService $result")
        } catch (e: Exception) {
            Log.e(TAG, "bindService exception $e")
        }
        return result
    }

    /**
     * Reads the support state once from the download provider's meta-data and caches it.
     */
    @Synchronized
    fun isSupportLimitSpeed(): Boolean {
        if (xlSupportLimitSpeed != LimitSpeedSupportState.UNINITIALIZED) {
            return xlSupportLimitSpeed == LimitSpeedSupportState.SUPPORTED
        }

        try {
            val packageManager = AppGlobals.getContext().packageManager
            val applicationInfo = packageManager.getApplicationInfo(SERVICE_PACKAGE, PackageManager.GET_META_DATA)
            val metaData = applicationInfo.metaData
            // Missing meta-data or a missing key counts as unsupported.
            val supported = metaData?.getBoolean(SERVICE_SUPPORT_STATE_META_DATA, false) ?: false
            xlSupportLimitSpeed = if (supported) LimitSpeedSupportState.SUPPORTED else LimitSpeedSupportState.UNSUPPORTED

        } catch (e: Exception) {
            // On failure, such as the package not being installed, the state stays UNINITIALIZED,
            // so this call returns false and the next call reads the meta-data again.
            Log.e(TAG, "isSupportLimitSpeed exception $e")
        }
        return xlSupportLimitSpeed == LimitSpeedSupportState.SUPPORTED
    }

    /**
     * Not synchronized; it only reads the volatile reference.
     */
    fun isValidService() = mLimitSpeedService != null

    /**
     * @return the service's result, or -1 if the service is not bound or the call fails.
     */
    @Synchronized
    fun startLimitSpeedNow(value: Long): Int {
        // The return inside run exits the method, so the -1 below is reached only when no service
        // is held.
        mLimitSpeedService?.run {
            return try {
                Log.i(TAG, "startLimitSpeedNow() ====== speed = $value")
                startLimitSpeed(value)
            } catch (e: Exception) {
                // If this call returns instead of throwing, the failure is reported as -1.
                ExceptionUtils.throwExceptionIfDebug(e)
                -1
            }
        }
        return -1
    }

    /**
     * Not synchronized itself; isSupportLimitSpeed and bindLimitSpeedService each take the lock on
     * their own. Does nothing when support is false.
     */
    fun startSampling() {
        if (isSupportLimitSpeed()) {
            try {
                // With no service held, this only starts a bind; sampling begins on a later call
                // once the connection exists.
                mLimitSpeedService?.startSampling() ?: bindLimitSpeedService()
            } catch (e: Exception) {
                Log.e(TAG, "startSampling exception $e")
            }
        }
    }

    @Synchronized
    fun stopLimitSpeedNow() {
        Log.i(TAG, "stopLimitSpeedNow() =========== ")
        mLimitSpeedService?.run {
            try {
                stopLimitSpeed()
            } catch (e: Exception) {
                ExceptionUtils.throwExceptionIfDebug(e)
            }
        }
    }

    companion object {
        private const val TAG = "LimitSpeedManager"
        private const val SERVICE_ACTION = "com.android.providers.downloads.XL_LIMIT_SPEED"
        private const val SERVICE_SUPPORT_STATE_META_DATA = "support_call_limit_speed2"
        private const val SERVICE_PACKAGE = "com.android.providers.downloads"

        /**
         * A SYNCHRONIZED lazy, so concurrent first accesses still create a single manager.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LimitSpeedManager()
        }
    }
}
