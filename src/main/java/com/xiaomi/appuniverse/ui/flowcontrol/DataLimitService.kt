/*
 * Connects to a download-UI data-limit service over Android binding and exposes its calls as
 * blocking methods that return null or do nothing on failure. The class is also a FutureTask that
 * is never run and serves only as a wait gate: tryBind starts bind, then waits in get until
 * onServiceConnected stores the proxy and calls set. The three public calls share this flow and
 * the cached proxy.
 */
package com.xiaomi.appuniverse.ui.flowcontrol

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.util.Log

import com.android.providers.downloads.ui.service.IDataLimitService

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * ThrowingCallable is never meant to run; the result comes only from set in onServiceConnected.
 */
class DataLimitService : ServiceConnection, FutureTask<Bundle>(ThrowingCallable) {
    companion object {
        const val TAG = "DataLimitService"
    }

    /**
     * Null until onServiceConnected; cleared again on disconnect.
     */
    private var mDataLimitService: IDataLimitService? = null
    /**
     * Read by onServiceConnected to log how long the bind took.
     */
    var bindStart = 0L

    // Binds if needed and blocks until onServiceConnected completes this task.
    private fun tryBind(): IDataLimitService? {
        // Callers should not be on the main thread, since onServiceConnected is normally delivered
        // there and get would be waiting for it.
        if (mDataLimitService == null) {
            bind()
            get(1000L, TimeUnit.SECONDS)
        }
        return mDataLimitService
    }

    fun bind() {
        bindStart = System.currentTimeMillis()
        val intent = Intent("com.android.downloads_ui.service.DataLimitService")
        // Setting the package makes the implicit action resolve only within that app.
        intent.setPackage("com.android.providers.downloads.ui")
        val bindSuccess =
            AppGlobals.getContext().bindService(intent, this, Context.BIND_AUTO_CREATE)
        // On failure no connection arrives, so tryBind's get waits until its timeout and throws.
        if (!bindSuccess) {
            Log.i(TAG, "bind failed")
        } else {
            Log.i(TAG, "bind success")
        }
    }

    fun getCurrentLimit(): Bundle? {
        try {
            val datalimitservice = tryBind()
            val start = System.currentTimeMillis()
            // Safe call gives null when no proxy was obtained.
            val result = datalimitservice?.getCurrentLimit()
            val duration = System.currentTimeMillis() - start
            Log.d(TAG, "getCurrentLimit duration:$duration ")
            return result
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun getDataLimitList(): Bundle? {
        try {
            val datalimitservice = tryBind()
            val start = System.currentTimeMillis()
            val result = datalimitservice?.getDataLimitList()
            val duration = System.currentTimeMillis() - start
            Log.d(TAG, "getDataLimitList duration:$duration ")
            return result
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // With the proxy cleared, the next call goes through tryBind again.
        mDataLimitService = null
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        mDataLimitService = IDataLimitService.Stub.asInterface(service)
        Log.d(TAG, "bind onServiceConnected duration=" + (System.currentTimeMillis() - bindStart))
        val bundle = Bundle()
        // Completing the task releases any thread blocked in tryBind; tryBind does not read this
        // bundle's contents.
        bundle.putInt("bind_ret", 0)
        set(bundle)
    }

    fun setDataLimit(limit: Long) {
        try {
            val datalimitservice = tryBind()
            val start = System.currentTimeMillis()
            // The call returns nothing, so a failure shows up only as a logged exception.
            datalimitservice?.setDataLimit(limit)
            val duration = System.currentTimeMillis() - start
            Log.d(TAG, "setDataLimit duration:$duration ")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
