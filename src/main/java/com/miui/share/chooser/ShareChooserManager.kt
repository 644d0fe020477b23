/*
 * Shares an intent either through ShareUtils.share or through a ShareChooserDialog whose items are
 * built off the main thread. buildShareList turns each requested target type into a delegate from
 * ShareDelegateFactory and keeps only the delegates that accept the intent. Each kept delegate is
 * wrapped in a ShareTargetClickListener. showingCount is shared state: while a list is being
 * built, further calls do nothing. The activity is checked again after the IO build, because it
 * may have died in the meantime.
 */
package com.miui.share.chooser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.miui.share.InnerClickListener
import com.miui.share.ShareDelegateFactory
import com.miui.share.ShareResources
import com.miui.share.ShareTarget
import com.miui.share.ShareUtils
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ShareChooserManager {
    // Count of share lists being built; new requests are ignored meanwhile
    private val showingCount = AtomicInteger()
    private val defaultShareTargets = intArrayOf(
        65538,
        65794
    )

    private val useSystemChooser = true

    /**
     * Returns false and adds nothing when the target rejects the intent; otherwise a click on the
     * item runs the target with this same intent and then the optional listener.
     */
    private fun addShareTarget(list: ArrayList<ShareChooserItem>, intent: Intent, target: ShareTarget, listener: InnerClickListener?): Boolean {
        if (!target.isAvailable(intent)) return false
        list.add(
            ShareChooserItem.create(
                target.type,
                target.getIcon(intent),
                target.getTitle(),
                target.getPackageName(),
                ShareTargetClickListener(target, intent, listener)
            )
        )
        return true
    }

    private fun buildShareList(context: Context, intent: Intent, originArgs: Bundle, listener: InnerClickListener?): ArrayList<ShareChooserItem> {
        val list = ArrayList<ShareChooserItem>()
        // A missing or empty "share_component_list" array falls back to the two default types.
        val targetTypes = originArgs.getIntArray("share_component_list")?.takeIf { v -> v.size > 0 } ?: defaultShareTargets

        targetTypes.forEach {
            // Types for which the factory returns null are skipped; each created delegate gets its
            // own intent from createIntent for that type.
            ShareDelegateFactory.create(it, originArgs)?.let { delegate ->
                delegate.setContext(context)
                val shareIntent = ShareDelegateFactory.createIntent(it, intent)
                addShareTarget(list, shareIntent, delegate, listener)
            }
        }

        // Type 0 is appended last, only when some other target was added, and it receives the
        // original intent rather than a per-type one.
        if (list.isNotEmpty()) {
            ShareDelegateFactory.create(0, originArgs).apply {
                this.setContext(context)
                addShareTarget(list, intent, this, listener)
            }
        }
        return list
    }

    @JvmStatic
    fun showShareChooserDialog(activity: Activity?, shareIntent: Intent, shareConfig: Bundle, shareInnerClickCallBack: InnerClickListener?) {
        // The liveness check runs before any of the activity!! uses below.
        if (showingCount.get() > 0 || !ShareUtils.isAlive(activity)) return

        // useSystemChooser is fixed at true, so every call that passes the guard hands the intent
        // to ShareUtils.share and returns before the coroutine starts.
        if (useSystemChooser) {
            ShareUtils.share(activity!!.applicationContext, shareIntent)
            return
        }

        GlobalScope.launch {
            showingCount.incrementAndGet()
            val list = withContext(Dispatchers.IO) {
                if (ShareUtils.isAlive(activity)) buildShareList(activity!!.applicationContext, shareIntent, shareConfig, shareInnerClickCallBack)
                else null
            }
            // The count covers only the IO build, so a new request is accepted again as soon as
            // the list exists.
            showingCount.decrementAndGet()

            // Null means the activity was no longer alive when the build started, so nothing is
            // shown.
            list ?: return@launch
            if (!ShareUtils.isAlive(activity)) return@launch
            // When no target accepted the intent, the plain share is used instead of an empty
            // dialog.
            if (list.isEmpty()) {
                ShareUtils.share(activity!!.applicationContext, shareIntent)
                return@launch
            }

            val dialog = ShareChooserDialog.newInstance()
            dialog.setTitle(shareConfig.getString("share_chooser_title", activity!!.resources.getString(ShareResources.miuishare_title_share)))
            dialog.setShareList(list)
            val fm = activity.fragmentManager
            if (!fm.isDestroyed) {
                Log.d("taylor", "dialog.show")
                // commitAllowingStateLoss lets the dialog be added even after the activity has
                // saved its state.
                fm.beginTransaction().add(dialog, "share_chooser").commitAllowingStateLoss()
            }
        }
    }
}
