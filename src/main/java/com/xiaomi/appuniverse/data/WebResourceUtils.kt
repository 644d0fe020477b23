/*
 * Finds, installs and post-processes the bundled web resources. getWebResPreBuildVersion reads the
 * bundled version from the asset folder named web-res-<version>. initWebResFromAssets copies that
 * folder to a target path, hashes and unpacks its web-res.zip, and stores the version and hash in
 * preferences. The path helpers build an on-disk directory with the same name. filterHomeAdTab
 * edits a page configuration in place: it applies the currently scheduled content to the home ad
 * sub-tab or removes that sub-tab.
 */
package com.xiaomi.appuniverse.data

import android.content.Context
import android.os.Trace
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.model.TabInfo
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.FileUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TextUtils
import java.io.File
import java.io.IOException

class WebResourceUtils
{
    companion object
    {
        const val TAG = "WebResourceUtils"

        // Roots the directory in the app's private files dir, so version 12 resolves to
        // <filesDir>/web-res-12.
        @JvmStatic
        fun getWebResDirPath(context: Context, resVersion: Int): String
        {
            val dataDir = context.filesDir
            return getWebResDirPath(dataDir, resVersion)
        }

        // Scans top-level asset entries in listing order and returns the version of the first name
        // starting with web-res; returns 0 when none matches or the listing throws IOException.
        @JvmStatic
        fun getWebResPreBuildVersion(): Int
        {
            try
            {
                val resources = AppGlobals.getResources()
                val fileList = resources?.assets?.list("")
                for (file in fileList!!)
                {
                    if (file.startsWith("web-res"))
                    {
                        // folder name is "web-res-<version>"
                        val resString = file.substring(file.lastIndexOf('-') + 1)
                        return resString.toInt()
                    }
                }
            }
            catch (e: IOException)
            {
                Log.e(TAG,e.message,e)
            }
            return 0
        }

        @JvmStatic
        fun getWebResDirPath(dir: File, resVersion: Int): String
        {
            val webResDirPath = getWebResourceDir(dir, resVersion).absolutePath
            return webResDirPath
        }

        // Both getWebResDirPath overloads go through here, so the web-res-<version> naming is
        // fixed in one place and matches the asset folder name.
        @JvmStatic
        fun getWebResourceDir(dir: File, resVersion: Int): File {
            return File(dir, "web-res-$resVersion")
        }



        // Returns the zip's MD5. It stays empty if the copy fails or no web-res.zip is found. It
        // is still returned when only the unzip fails, but no preferences are written in that
        // case.
        @JvmStatic
        fun initWebResFromAssets(preBuildVersion: Int, preBuildPath: String): String
        {
            Log.d( "Timeline" , "init web res from assets start: " + MarketApp.sinceApplicationStart());
            // Opens a trace section closed by the endSection near the return; the unzip section
            // nests inside it, so every path must reach that final call.
            Trace.beginSection("WebResourceUtils.initWebResFromAssets")
            var webResMd5 = ""

            val context = AppGlobals.getContext()
            var res = FileUtils.copyFolderFromAssets(context!!.assets, "web-res-" + preBuildVersion, preBuildPath)
            if (res) {
                var file = File(preBuildPath)
                if (file.exists() && file.isDirectory) {
                    val files = file.listFiles()
                    if (files != null) {
                        webResMd5 = ""
                        for (file2 in files) {
                            if (TextUtils.equals(file2.name, "web-res.zip")) {
                                webResMd5 = Coder.encodeMD5(file2)
                            }
                        }
                    }
                }
                if (TextUtils.isEmpty(webResMd5)) {
                    ExceptionUtils.throwExceptionIfDebug("web-res.zip is not exist in assets")
                    res = false
                }
                else
                {
                    Trace.beginSection("WebResourceUtils.unZip")
                    // Extracts into the directory the zip was copied to, so the unpacked files sit
                    // beside web-res.zip under preBuildPath.
                    res = FileUtils.unZip(preBuildPath + "/web-res.zip", file.absolutePath)
                    Trace.endSection()
                }
            }
            Log.i(TAG, "init web res from assets, webResVersion: "+preBuildVersion+", webResMd5: "+webResMd5+", success: "+res);
            if (res) {
                // Reached only after both copy and unzip succeed, so a failed install leaves
                // previously stored values untouched.
                PrefUtils.setInt("pref_web_res_version", preBuildVersion)
                PrefUtils.setString("pref_web_res_md5", webResMd5)
                // -1 means no install was ever recorded, so this keeps the version of the first
                // successful install and later calls leave it alone.
                if (PrefUtils.getInt("pref_init_web_res_version", -1) == -1) {
                    PrefUtils.setInt("pref_init_web_res_version", preBuildVersion)
                }
            }
            else
            {
                Log.e(TAG, "init web res from assets failed, prebuildVersion: "+preBuildVersion)
                ExceptionUtils.throwExceptionIfDebug("init web res from assets failed")
            }
            Trace.endSection()
            Log.d( "Timeline" , "init web res from assets end: " + MarketApp.sinceApplicationStart())
            return webResMd5
        }

        // Finds the first tab tagged native_market_home, then its first sub-tab tagged
        // home_advertise; if either is absent, nothing changes.
        @JvmStatic
        fun filterHomeAdTab(resultPageConfig: PageConfig?) {
            if (resultPageConfig == null)
                return

            var mineTab: TabInfo? = null
            for (tempTabInfo in resultPageConfig!!.tabs)
            {
                if ("native_market_home" == tempTabInfo.tag)
                {
                    mineTab = tempTabInfo
                    break
                }
            }

            var subTab: TabInfo? = null
            if (mineTab != null)
            {
                for (tempSubTabInfo in mineTab!!.subTabs)
                {
                    if ("home_advertise" == tempSubTabInfo.tag)
                    {
                        subTab = tempSubTabInfo
                        break
                    }
                }
            }

            if (subTab != null)
            {
                // Window bounds are inclusive and the first match wins: with now 1500, windows
                // 1000..2000 and 1000..1500 match, but 1501..2000 does not.
                val now = System.currentTimeMillis()
                var targetTabInfo: TabInfo.ScheduleTab? = null
                val scheduleTabList = subTab.getScheduleTabList()

                if (scheduleTabList != null)
                {
                    for (tempScheduleTab in scheduleTabList)
                    {
                        val startTime = tempScheduleTab.getStartTime()
                        val endTime = tempScheduleTab.getEndTime()
                        if (startTime <= now && endTime >= now)
                        {
                            targetTabInfo = tempScheduleTab
                            break;
                        }
                    }
                    if (targetTabInfo != null)
                    {
                        subTab.titles = targetTabInfo.titles
                        // One schedule icon fills all four normal, pressed, light and dark icon
                        // slots.
                        subTab.iconNormalDarkUrl = targetTabInfo.icon
                        subTab.iconNormalUrl = targetTabInfo.icon
                        subTab.iconPressedDarkUrl = targetTabInfo.icon
                        subTab.iconPressedUrl = targetTabInfo.icon
                        subTab.url = targetTabInfo.url
                        subTab.abNormal = targetTabInfo.isAbNormal
                        // Returning keeps the tab; falling through means there was no schedule
                        // list or no window covering now.
                        return
                    }
                }

                // no schedule currently active: drop the ad tab
                val subTabInfoList = mineTab?.subTabs

                // mineTab is always set when subTab was found, so this removes the ad sub-tab from
                // the home tab's own list, which the caller's config shares.
                if (subTabInfoList != null)
                {
                    subTabInfoList?.remove(subTab)
                }
            }
        }

    }
}
