/*
 * Hosts a bottom mini detail page whose layout holds a source-file download button and a
 * DetailWithSourceFileView. onCreate builds one SecurityAuthManager for the fragment.
 * onViewCreated wires the close button, hands that manager to the download button and binds the
 * app detail into the view. onDestroy releases the manager. The base-class hooks below look their
 * views up by id in the inflated layout, so they only work once a view exists, and a permission
 * result reaches the detail view only when its code and first result match.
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
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.SecurityAuthManager
import org.json.JSONObject

class DetailWithSourceFileFragment : BottomMiniWithBannerAdsFragment() {

    /**
     * Set in onCreate, which runs before onViewCreated, so bindData can read it; reading it before
     * onCreate throws.
     */
    private lateinit var mSecurityAuthManager: SecurityAuthManager

    companion object {
        const val TAG = "DetailWithSourceFileFragment"
    }

    private fun bindData() {
        val btnDownload = requireView().findViewById<SourceFileDownloadButton>(R.id.btnSourceFileDownload)
        // The ?. skips this step when the layout has no such button, and binding goes on without
        // it.
        btnDownload?.setupSecurityAuthManager(mSecurityAuthManager)
        val detailView = requireView().findViewById<DetailWithSourceFileView>(R.id.detailView)
        val appDetail = this.appDetail
        val parentLayout = requireView().findViewById<RenderingDurationFrameLayout>(R.id.parentLayout)
        detailView.bindData(this, appDetail, parentLayout)
    }

    override fun getDetailView(): DetailWithSourceFileView {
        return requireView().findViewById(R.id.detailView)
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.fragment_detail_bottom_mini_with_source_file
    }

    override fun getRecyclerView(): RecyclerView? {
        return requireView().findViewById<DetailWithSourceFileView>(R.id.detailView).getRecyclerView()
    }

    override fun getScreenSize(): JSONObject {
        val root = requireView().findViewById<FrameLayout>(R.id.rootView)
        return getScreenSize(root)
    }

    override fun needAdjustPrivacyTitle(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSecurityAuthManager = SecurityAuthManager(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        mSecurityAuthManager.destroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.i(TAG, "requestCode = $requestCode , grantCode = ${grantResults[0]}")
        // Only request code 1005 with a granted first result reaches the detail view; any other
        // code or a denial is logged and goes no further.
        if (requestCode == 1005 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getDetailView().onPermissionGrant()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btnClose = requireView().findViewById<ImageView>(R.id.btnClose)
        val root = requireView().findViewById<FrameLayout>(R.id.rootView)
        initCloseButton(btnClose, root)
        bindData()
        trackDeepLinkLoadSuccess()
    }
}
