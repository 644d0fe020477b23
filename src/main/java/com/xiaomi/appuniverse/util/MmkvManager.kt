/*
 * Decides at startup whether the app's preferences are read from MMKV or from Android
 * SharedPreferences, and migrates old SharedPreferences data into MMKV in the background. The init
 * block reads the "pref_use_MMKV" flag from the default MMKV store. If the flag is set, MMKV is
 * used; if the system default preferences are empty, the app counts as new and the flag is written
 * at once; otherwise the object registers for screen events. Each screen-off runs MigrateRunnable
 * off the main thread, which clears pauseImport and copies every PrefFile, while a screen-on
 * (pauseImport) or any write to a source file (isDirty) aborts the copy so a later screen-off
 * retries. On success the flag is written, useMMKV becomes true, the result goes to OneTrack and
 * the screen listener is removed.
 */
package com.xiaomi.appuniverse.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.preference.PreferenceManager
import com.tencent.mmkv.MMKV
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.receiver.ScreenReceiver
import java.io.File
import java.io.PrintWriter

/**
 * SharedPreferences upgrade to MMKV.
 * This class is used for :
 * 1. Define use MMKV as SharedPreferences or use true Market SharedPreferences.
 * 2. Migrate SharedPreferences to MMKV while screen off.
 * 3. Control the lifecycle of use MMKV and update upload status to OneTrack.
 */
object MmkvManager :
    ScreenReceiver.ScreenListener, SharedPreferences.OnSharedPreferenceChangeListener {
    const val TAG = "MmkvManager"

    /**
     * Define use MMKV or SharedPreferences.
     * 1. New User: Use MMKV
     * 2. Old User: Use SharedPreferences until migration finishes
     */
    @Volatile
    var useMMKV: Boolean = false

    /**
     * Set by onSharedPreferenceChanged when a source file is written during a migration. It stops
     * the copy and blocks the switch to MMKV, since the copied data may already be stale. It is
     * reset to false at the start of each pass.
     */
    @Volatile
    private var isDirty = false

    /**
     * When screenOn before import finish, need close import.
     * */
    @Volatile
    private var pauseImport = false

    private val migrateRunnable: MigrateRunnable

    init {
        val enableMMKV: Boolean
        // MMKV must be initialised before the mmkvWithID calls below and in PrefUtils.
        MMKV.initialize(AppGlobals.getContext())
        val defaultMMKV = try {
            // Multi-process mode lets the app's processes share the migration flag stored here.
            MMKV.mmkvWithID(PrefUtils.getDefaultSharedPreferencesName(), MMKV.MULTI_PROCESS_MODE)
        } catch (e: Exception) {
            Log.e(TAG, "MmkvManager initialize error=${e.message}")
            null
        }
        // If MMKV fails to open, the result is null, which counts as not migrated, so
        // SharedPreferences is used.
        val mmkvEnableConfig = defaultMMKV?.decodeBool("pref_use_MMKV", false) ?: false
        val defaultSharedPref = if (mmkvEnableConfig) {
            PrefUtils.getMMKV(PrefUtils.PrefFile.DEFAULT)
        } else {
            AppGlobals.getContext().getSharedPreferences(
                PrefUtils.PrefFile.DEFAULT.fileName,
                Context.MODE_PRIVATE
            )
        }

        // Enable debug mode when requested and the staging marker file exists.
        try {
            if (!MarketUtils.DEBUG && defaultSharedPref != null && defaultSharedPref.getBoolean(
                    "should_check_debug", false
                )
            ) {
                MarketUtils.DEBUG = File(
                    Environment.getExternalStorageDirectory(),
                    "market_staging"
                ).exists()
            }
        } catch (e: Exception) {
            // Just ignore.
        }

        // Set use MMKV and register listener.
        if (!mmkvEnableConfig) {
            val defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(AppGlobals.getContext())

            // Empty default preferences leave nothing to migrate, so the flag is written at once
            // and enableMMKV takes the result of that write.
            if (defaultSharedPreferences.all.isEmpty()) {
                // New App, has no SharedPreference, use MMKV and not register screen listener.
                enableMMKV = defaultMMKV?.encode("pref_use_MMKV", true) ?: false
            } else {
                // Old App, use SharedPreference and register screen listener.
                enableMMKV = false
                ScreenReceiver.getInstance().addScreenListener(this)
            }
        } else {
            // Use MMKV completed.
            enableMMKV = true
        }
        useMMKV = enableMMKV

        Log.i(TAG, "Init sharedpreferences use MMKV=$useMMKV")
        // Init pause import as true, wait onScreenOff start import.
        pauseImport = true
        migrateRunnable = MigrateRunnable()
    }

    /**
     * Holds the MMKV lock for the whole pass and releases it in finally, so checking and setting
     * the flag do not interleave with another process doing the same.
     */
    private fun importAllSharedPreferences() {
        val mmkv: MMKV? = try {
            MMKV.mmkvWithID(PrefUtils.getDefaultSharedPreferencesName(), MMKV.MULTI_PROCESS_MODE)
        } catch (e: Exception) {
            Log.e(TAG, "MmkvManager importAllSharedPreferences error=${e.message}")
            null
        }

        if (mmkv != null) {
            var isImportFinished = true
            try {
                Log.i(TAG, "Start migrate SharedPreferences to MMKV")
                mmkv.lock()
                // Rechecked under the lock: if the flag is already set, the loop is skipped and
                // isImportFinished stays true.
                if (!useMMKV && !mmkv.decodeBool("pref_use_MMKV", false)) { // Not migrated yet, start migrating.
                    isDirty = false
                    for (pref in PrefUtils.PrefFile.values()) {
                        // && short-circuits, so no file after the first failing one is imported.
                        isImportFinished =
                            isImportFinished && importSharedPreferencesItemLocked(pref)
                    }
                }
            } catch (e: Throwable) {
                isImportFinished = false
                // Rethrown after marking the pass as failed. The finally block still reports
                // failure, removes the listeners and unlocks.
                throw e
            } finally {
                // On success switch to MMKV and unregister screen listener.
                // If import failed, will resume import on next screen off.
                if (isImportFinished && !useMMKV && !isDirty) {
                    // useMMKV takes the result of the write, so if the write fails,
                    // SharedPreferences stays in use and the screen listener is still removed.
                    useMMKV = mmkv.encode("pref_use_MMKV", true)
                    Log.i(TAG, "Finish migrate SharedPreferences to MMKV useMMKV=$useMMKV")
                    reportMigrateResult(true)
                    ScreenReceiver.getInstance().removeScreenListener(this)
                } else {
                    reportMigrateResult(false)
                    Log.w(TAG, "Migrate SharedPreferences to MMKV failed")
                }
                // The listeners added for each file during the import are removed whatever the
                // outcome; a retry adds them again.
                for (pref in PrefUtils.PrefFile.values()) {
                    unRegisterSharedPrefChangeListenerLocked(pref)
                }
                mmkv.unlock()
            }
        }
    }

    /**
     * Returns -1 when the source is null or the copy is interrupted, 0 for an empty store, and
     * otherwise the map size. For example, 5 entries with one null value skipped still return 5.
     */
    private fun importFromSharedPreferencesLocked(
        mmkv: MMKV,
        sharedPreferences: SharedPreferences?,
    ): Int {
        if (sharedPreferences == null) {
            return -1
        }
        val map: Map<String?, *>? = sharedPreferences.all
        if (map == null || map.isEmpty()) {
            return 0
        }
        for ((key, value) in map) {
            // Checked before each key, so a screen-on or a write stops the copy within one entry.
            // Keys already copied stay in MMKV and are written again on the next pass.
            if (pauseImport || isDirty) {
                Log.w(
                    TAG,
                    "Pause import MMKV from SharedPreferences, because pauseImport=$pauseImport isDirty=$isDirty"
                )
                return -1
            }
            if (key == null || value == null) {
                continue
            }
            if (mmkv.containsKey(key)) {
                mmkv.remove(key)
            }
            if (value is Boolean) {
                mmkv.encode(key, value)
            } else if (value is Int) {
                mmkv.encode(key, value)
            } else if (value is Long) {
                mmkv.encode(key, value)
            } else if (value is Float) {
                mmkv.encode(key, value)
            } else if (value is Double) {
                mmkv.encode(key, value)
            } else if (value is String) {
                mmkv.encode(key, value)
            } else if (value is Set<*>) {
                // SharedPreferences stores only string sets, so the unchecked cast holds for data
                // written through its API.
                mmkv.encode(key, value as Set<String>)
            } else {
                // An unsupported type is logged and skipped without failing the import.
                Log.e(TAG, "unknown type: ${value.javaClass}")
            }
        }
        return map.size
    }

    private fun importSharedPreferencesItemLocked(pref: PrefUtils.PrefFile): Boolean {
        if (pauseImport || isDirty) {
            Log.w(
                TAG,
                "Ignore import ${pref.fileName} MMKV from SharedPreferences, because pauseImport=$pauseImport isDirty=$isDirty"
            )
            return false
        }
        var isImportFinished = false

        val mmkv = PrefUtils.getMMKV(pref.fileName)
        val sharedPreferences = PrefUtils.getSystemSharedPref(pref)
        // Registered before copying so that any write during the copy sets isDirty;
        // importAllSharedPreferences removes it when the pass ends.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        if (mmkv != null) {
            Log.i(TAG, "Start migrate ${pref.fileName} to MMKV")
            val importCount = importFromSharedPreferencesLocked(mmkv, sharedPreferences)
            // An empty store (0) counts as success; a null MMKV leaves the result false.
            isImportFinished = importCount != -1
            if (isImportFinished) {
                Log.i(TAG, "Migrate ${pref.fileName} to MMKV Success")
            } else {
                Log.w(TAG, "Migrate ${pref.fileName} to MMKV failed ")
            }
        }

        return isImportFinished
    }

    private fun reportMigrateResult(result: Boolean) {
        OneTrackAnalyticUtils.trackEvent("receive",
            hashMapOf<String, Any?>(
                "receive_type" to "mmkv_migrate",
                "result" to result
            )
        )
    }

    private fun unRegisterSharedPrefChangeListenerLocked(pref: PrefUtils.PrefFile) {
        val sharedPreferences = PrefUtils.getSystemSharedPref(pref)
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    fun dump(writer: PrintWriter) {
        writer.println("====== MMKV start ======")
        writer.println()
        // ClientConfig is printed as fixed text, not read from any setting.
        writer.println("MMKVManager useMMKV=$useMMKV ClientConfig= true")
        writer.println()
        writer.println("====== MMKV  End  ======")
    }

    override fun onScreenOff() {
        // Each screen-off while still on SharedPreferences posts another run of the same runnable.
        if (!useMMKV) {
            ThreadUtils.runInAsyncTask(migrateRunnable)
        }
    }

    override fun onScreenOn() {
        if (!useMMKV) {
            // Sets the flag polled by importFromSharedPreferencesLocked, so a migration in
            // progress stops at its next key.
            pauseImport = true
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A change to any key in any registered file marks the pass dirty; only the start of a new
        // pass clears the flag.
        isDirty = true
    }

    class MigrateRunnable : Runnable {
        override fun run() {
            // Cleared just before importing, so a pause left by an earlier screen-on does not stop
            // this pass.
            pauseImport = false
            importAllSharedPreferences()
        }
    }

}
