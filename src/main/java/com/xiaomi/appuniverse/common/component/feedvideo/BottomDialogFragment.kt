/*
 * Shows a bottom sheet that hosts either a video set list or a short-play set list as a child
 * fragment. showBottomDialog stores the chosen type in a shared companion field and puts the
 * collection data in the arguments. onCreate reads the arguments and registers for events,
 * onCreateDialog builds the sheet around the matching child, and onStart fixes its height. The
 * sheet closes on the cancel button, an outside touch, the host pausing or detaching, or either
 * set-click event.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.homeV2.NativeShortPlayInflowFragment
import com.xiaomi.appuniverse.business_ui.main.homeV2.NativeVideoInflowFragment
import com.xiaomi.appuniverse.business_ui.main.homeV2.ShortPlaySetDialogFragment
import com.xiaomi.appuniverse.business_ui.main.homeV2.VideoSetDialogFragment
import com.xiaomi.appuniverse.common.component.componentbeans.ShortPlayCollectionData
import com.xiaomi.appuniverse.common.component.componentbeans.VideoCollectionData
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe

class BottomDialogFragment : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "BottomDialogFragment"

        /**
         * Shared by all instances and not kept in the arguments: each show call overwrites it, and
         * onCreateDialog reads whatever value was written last.
         */
        private var dialogType = DialogType.VIDEO_DIALOG

        fun showBottomDialog(
            context: Context,
            videoCollectionData: VideoCollectionData,
        ) {
            // Only a BaseActivity supplies the fragment manager used here; any other context shows
            // nothing.
            if (context is BaseActivity) {
                val bottomDialogFragment = BottomDialogFragment()
                dialogType = DialogType.VIDEO_DIALOG
                val bundle = Bundle().apply {
                    putParcelable("videoCollectionData", videoCollectionData)
                }
                bottomDialogFragment.arguments = bundle
                bottomDialogFragment.show(context.supportFragmentManager, TAG)
            }
        }

        fun showBottomDialog(
            context: Context,
            shortPlayCollectionData: ShortPlayCollectionData,
        ) {
            if (context is BaseActivity) {
                val bottomDialogFragment = BottomDialogFragment()
                dialogType = DialogType.SHORT_PLAY_DIALOG
                val bundle = Bundle().apply {
                    putParcelable("shortPlayCollectionData", shortPlayCollectionData)
                }
                bottomDialogFragment.arguments = bundle
                bottomDialogFragment.show(context.supportFragmentManager, TAG)
            }
        }
    }

    private var clickVideoRefInfo: RefInfo? = null
    private var videoCollectionData: VideoCollectionData? = null
    private var shortPlayCollectionData: ShortPlayCollectionData? = null
    private var cancelBtn: ImageView? = null
    private var container: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before the dialog is created so the style applies to it.
        setStyle(STYLE_NORMAL, R.style.BottomDialogWithoutBg)
        // Registered here and unregistered in onDestroy, so the subscribers below stay active for
        // the whole fragment lifetime.
        EventBusWrapper.register(this)
        arguments?.run {
            clickVideoRefInfo = getParcelable("refInfo")
            videoCollectionData = getParcelable("videoCollectionData")
            shortPlayCollectionData = getParcelable("shortPlayCollectionData")
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val view = LayoutInflater.from(context).inflate(R.layout.bottom_dialog, null)
        container = view.findViewById(R.id.fragment_container)
        val transaction = childFragmentManager.beginTransaction()
        // Only the collection data matching the type is forwarded. The other field stays null
        // because each showBottomDialog puts only one key.
        val setDialogFragment = when (dialogType) {
            DialogType.VIDEO_DIALOG -> VideoSetDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("videoCollectionData", videoCollectionData)
                }
            }

            DialogType.SHORT_PLAY_DIALOG -> ShortPlaySetDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("shortPlayCollectionData", shortPlayCollectionData)
                }
            }
        }
        transaction.replace(R.id.fragment_container, setDialogFragment)
        // The set fragment is committed on the child manager, so it lives inside this dialog and
        // goes away with it.
        transaction.commit()

        cancelBtn = view.findViewById<ImageView>(R.id.dialog_cancel_btn)?.apply {
            setOnClickListener {
                dialog.dismiss()
            }
        }

        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // By this point super.onStart has shown the dialog, so the sheet frame design_bottom_sheet
        // can be found in the window.
        dialog?.window?.let { window ->
            val bottomSheet = window.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            bottomSheet?.let {
                val behavior = BottomSheetBehavior.from(it)
                // 设置对话框的固定高度
                val layoutParams = bottomSheet.layoutParams as? CoordinatorLayout.LayoutParams
                // Height and peek height are both 500 dp and the state is expanded, so the sheet
                // opens fully at that fixed size instead of resting partly open.
                layoutParams?.height = dp2Px(500f)
                bottomSheet.layoutParams = layoutParams
                // 保持完整展开
                behavior.setPeekHeight(dp2Px(500f))
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            }
        }

    }

    /**
     * Dismissing on pause means the sheet does not come back when the host resumes.
     */
    override fun onPause() {
        super.onPause()
        dialog?.dismiss()
    }

    override fun onDetach() {
        super.onDetach()
        dialog?.dismiss()
    }

    /**
     * Any posted VideoInflowInfoData closes the sheet on the main thread; the event's contents are
     * not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVideoSetClick(event: NativeVideoInflowFragment.VideoInflowInfoData) {
        dialog?.dismiss()
    }

    /**
     * Any posted ShortPlayInfo likewise closes the sheet without its contents being read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShortPlaySetClick(event: NativeShortPlayInflowFragment.ShortPlayInfo) {
        dialog?.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusWrapper.unregister(this)
    }
}
