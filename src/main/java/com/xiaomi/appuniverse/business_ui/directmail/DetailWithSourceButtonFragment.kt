/*
 * A bottom mini banner-ads fragment whose content is a DownloadGuideDetailView looked up by
 * R.id.detailView. It creates a SecurityAuthManager in onCreate and passes it, with the detail and
 * the parent layout, into the detail view once the view exists. It destroys the manager in
 * onDestroy. Permission grants for request code 1005 are forwarded to the detail view.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.ui.detail.RenderingDurationFrameLayout
import com.xiaomi.appuniverse.util.SecurityAuthManager
import org.json.JSONObject

class DetailWithSourceButtonFragment : BottomMiniWithBannerAdsFragment() {

    /**
     * lateinit: it is created in onCreate, and both onViewCreated and onDestroy depend on that
     * having happened.
     */
    private lateinit var mSecurityAuthManager : SecurityAuthManager

    private fun bindData() {
        // appDetail comes from the base fragment and is handed over with the parent layout and the
        // security manager.
        getDetailView().bindData(this, appDetail, requireView().findViewById<RenderingDurationFrameLayout>(R.id.parentLayout), mSecurityAuthManager)
    }

    override fun getRecyclerView(): RecyclerView {
        return requireView().findViewById<DownloadGuideDetailView>(R.id.detailView).getRecyclerView()
    }

    override fun getScreenSize(): JSONObject {
        return getScreenSize(requireView().findViewById<FrameLayout>(R.id.rootView))
    }

    override fun getDetailView(): DownloadGuideDetailView {
        return requireView().findViewById(R.id.detailView)
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.fragment_detail_bottom_mini_source_button
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSecurityAuthManager = SecurityAuthManager(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroyed only after the base class has finished its own teardown.
        mSecurityAuthManager.destroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Any other result is ignored.
            1005 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) getDetailView().onPermissionGrant()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The base class receives the close button and root view, which it uses to set up closing.
        initCloseButton(
            requireView().findViewById<ImageView>(R.id.btnClose),
            requireView().findViewById<FrameLayout>(R.id.rootView)
        )
        bindData()
        trackDeepLinkLoadSuccess()
    }

    /**
     * Returning false tells the base class not to adjust the privacy title for this layout.
     */
    override fun needAdjustPrivacyTitle(): Boolean {
        return false
    }
}
