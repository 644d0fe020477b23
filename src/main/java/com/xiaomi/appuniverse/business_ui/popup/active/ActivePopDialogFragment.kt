/*
 * Shows an exit dialog that suggests up to three installed apps and reports analytics for it.
 * `showActivePopDialog` puts the app list, type and `uiConfig` into the fragment's arguments.
 * `onCreate` reads them back and derives `showType`. `onCreateDialog` builds a miuix `AlertDialog`
 * with a quit button, a title from `ActivePopManager` and, for the rich-media type, a banner
 * image. It also stores `recyclerView`, which `onResume` later fills. `onResume` narrows the list
 * to installed apps, closes the dialog if none remain, and otherwise binds the list and sends
 * exposure events.
 */
package com.xiaomi.appuniverse.business_ui.popup.active

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.UiConfig
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.UriUtils

class ActivePopDialogFragment : DialogFragment() {
    companion object {
        private const val LIST_APPS = "listApps"

        const val SHOW_TYPE_NEW_WITH_ICON = "exit_active_sug_dialog_icon"
        const val SHOW_TYPE_NEW_NO_ICON = "exit_active_sug_dialog_no_icon"
        const val SHOW_TYPE_OLD = "exit_active_sug_dialog_normal"

        private const val TYPE_ACTIVATE_EXIT_WINDOW_RICH_MEDIA = "activateExitWindowRichMedia"

        private const val POSITION_DOWN = "down"
        private const val POSITION_UP = "up"

        fun showActivePopDialog(
            context: Context?,
            listApps: ArrayList<AppInfoNative>?,
            type: String?,
            uiConfig: UiConfig?,
            dialogListener: ActivePopDialogListener
        ) {
            // Only a `BaseActivity` context shows the dialog; any other context, or null, makes
            // the call do nothing.
            if (context is BaseActivity) {
                ActivePopDialogFragment().also {
                    val bundle = Bundle().apply {
                        putParcelableArrayList(
                            LIST_APPS,
                            listApps
                        )
                        putString("type", type)
                        putParcelable("uiConfig", uiConfig)
                    }
                    // The listener lives only in this field and is not put into the arguments
                    // bundle.
                    it.dialogListener = dialogListener
                    it.arguments = bundle
                }.show(context.supportFragmentManager, "ActivePopDialog")
            }
        }
    }

    private var listApps: List<AppInfoNative>? = null
    private var recyclerView: RecyclerView? = null
    private var type: String? = null
    private var uiConfig: UiConfig? = null
    private var dialogListener: ActivePopDialogListener? = null

    /**
     * Stays `SHOW_TYPE_OLD` when the fragment has no arguments, because `onCreate` then skips
     * `getShowType`.
     */
    private var showType = SHOW_TYPE_OLD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also {
            listApps = it.getParcelableArrayList(LIST_APPS)
            type = it.getString("type")
            uiConfig = it.getParcelable("uiConfig")
            showType = getShowType()
        }
    }

    /**
     * A type of `activateExitWindowRichMedia` with `richMediaPosition` "down" gives the icon
     * variant. The same type with "up", any other position or a null `uiConfig` gives the no-icon
     * variant. Any other type, null included, gives `SHOW_TYPE_OLD`.
     */
    private fun getShowType(): String {
        val tempType = when (type) {
            TYPE_ACTIVATE_EXIT_WINDOW_RICH_MEDIA -> {
                if (uiConfig?.richMediaPosition == POSITION_DOWN) {
                    SHOW_TYPE_NEW_WITH_ICON
                } else {
                    SHOW_TYPE_NEW_NO_ICON
                }
            }

            else -> SHOW_TYPE_OLD
        }
        return tempType
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without an attached activity, the default `Dialog` from the superclass is returned
        // instead.
        return activity?.let {
            val builder = miuix.appcompat.app.AlertDialog.Builder(it, R.style.ActivePop_Dialog)
            val inflater = it.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.active_pop_dialog, null, false)
            recyclerView = view.findViewById(R.id.recycler_view)

            builder.setView(view)

            // The quit button notifies the listener, then reports a close event and an exit-button
            // click for the first app, then dismisses. With an empty list, null is passed as the
            // app.
            builder.setNegativeButton(getString(R.string.str_quit_market)) { dialog, _ ->
                dialogListener?.onDialogClosed()
                ActivePopManager.getInstance()
                    .analyticsCloseEvent(appInfoNative = listApps?.getOrNull(0))
                ActivePopManager.getInstance()
                    .trackExitDialogEvent(
                        "click",
                        "button",
                        "exit_active_sug_dialog_exit_button",
                        listApps?.getOrNull(0)
                    )
                dialog.dismiss()
            }

            builder.setTitle(ActivePopManager.getInstance().getCardTitle(showType))

            // The no-icon variant shows the banner above the list in `ivBannerTop`; the icon
            // variant uses `ivBannerBottom`.
            if (type == TYPE_ACTIVATE_EXIT_WINDOW_RICH_MEDIA) {
                loadRichMediaBanner(
                    view.findViewById(
                        if (showType == SHOW_TYPE_NEW_NO_ICON) {
                            R.id.ivBannerTop
                        } else {
                            R.id.ivBannerBottom
                        }
                    )
                )
            }

            // Touching outside cancels the dialog, which leads to `onCancel` rather than the
            // quit-button handler.
            builder.create().also {
                it.setCanceledOnTouchOutside(true)
            }
        } ?: return super.onCreateDialog(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // The filter runs on every resume, so an app uninstalled while the dialog was in the
        // background is dropped. If no app remains, the dialog closes without sending exposure
        // events.
        filterListApps()
        if (listApps.isNullOrEmpty()) {
            dismiss()
            return
        }
        listApps?.also {
            setAppInfo(it)
            trackExposeEvent(it)
            ActivePopManager.getInstance().analyticsExposureEvent(it, itemName = "ad_active_exit_toast")
        }
    }

    // Keeps only installed apps, at most three of them
    private fun filterListApps() {
        // For example, five apps of which four are installed leave the first three installed apps,
        // in their original order. A list of three or fewer is kept as it is.
        listApps = listApps?.filter { PkgUtils.getPackageInfo(it.packageName, 0) != null }?.run {
            if (this.size > 3) {
                this.subList(0, 3)
            } else this
        }
    }

    private fun loadRichMediaBanner(iv: ImageView?) {
        val app = listApps?.getOrNull(0) ?: return
        iv ?: return

        iv.visibility = View.VISIBLE
        // The converted pixel width is passed as both the width and height arguments of the image
        // URL.
        val width = 301.81818f.dp2Px()
        val url = UriUtils.getImageUrl(app.thumbnail, app.bannerPic, width, width, 80)
        GlideUtil.load(iv.context, iv, url, -1, -1)

        // A banner click logs a "picture" click at position 0. It then opens the app through the
        // first row's item view, but only if that row currently has a view holder; otherwise only
        // the event is sent.
        iv.setOnClickListener {
            ActivePopManager.getInstance().trackExitAppEvent(
                eventType = "click",
                showType = showType,
                appInfoNative = app,
                position = 0,
                clickArea = "picture"
            )
            (recyclerView?.findViewHolderForAdapterPosition(0)?.itemView as? ActivePopItemView)
                ?.openApp(app, 0)
        }
    }

    /**
     * Back presses and outside touches report the close event here but do not call
     * `dialogListener`.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        ActivePopManager.getInstance().analyticsCloseEvent(appInfoNative = listApps?.getOrNull(0))
    }

    private fun setAppInfo(listApps: List<AppInfoNative>) {
        context?.let { context ->
            val layoutManager = LinearLayoutManager(context)
            recyclerView?.also { recyclerView ->
                recyclerView.layoutManager = layoutManager
                // `onResume` can run many times, so the decoration is added only once. It keeps
                // the list it received first, while a new adapter is created on each resume.
                if (recyclerView.itemDecorationCount == 0) {
                    recyclerView.addItemDecoration(
                        ActivePopItemDecoration(
                            recyclerView.resources,
                            listApps
                        )
                    )
                }

                val adapter = ActivePopAdapter(context).also {
                    it.setShowType(showType)
                    it.setData(listApps)
                    it.setOnItemClickListener(object : ActivePopItemView.OnItemClickListener {
                        override fun onItemClick() {
                            // Any item click closes the whole dialog.
                            dialog?.dismiss()
                        }
                    })
                }
                recyclerView.adapter = adapter
            }
        }
    }

    /**
     * Sends one expose event for the dialog, tied to the first app, plus one expose event per app
     * with its index as the position.
     */
    private fun trackExposeEvent(listApps: List<AppInfoNative>) {
        ActivePopManager.getInstance()
            .trackExitDialogEvent(
                "expose",
                "dialog",
                "exit_active_sug_dialog",
                listApps.getOrNull(0)
            )
        listApps.forEachIndexed { index, appInfoNative ->
            ActivePopManager.getInstance()
                .trackExitAppEvent(
                    eventType = "expose",
                    showType = showType,
                    appInfoNative = appInfoNative,
                    position = index
                )
        }
    }

    private class ActivePopItemDecoration(
        val resources: Resources,
        private val listApps: List<AppInfoNative>
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // `space` is the `px_10` dimension, and each gap edge uses twice that value.
            val space = resources.getDimensionPixelSize(R.dimen.px_10)
            when (parent.getChildAdapterPosition(view)) {
                // The first row gets only a bottom offset, and none if it is the only row. The
                // last row gets only a top offset, and middle rows get both. With two rows the gap
                // is 2×space + 2×space = 4×space; with one row the first branch matches and all
                // offsets are 0.
                0 -> outRect.set(0, 0, 0, if (listApps.size == 1) 0 else space * 2)
                listApps.size - 1 -> outRect.set(0, space * 2, 0, 0)
                else -> outRect.set(0, space * 2, 0, space * 2)
            }
        }
    }

    /**
     * The callback is invoked only from the quit button.
     */
    interface ActivePopDialogListener {
        fun onDialogClosed()
    }
}
