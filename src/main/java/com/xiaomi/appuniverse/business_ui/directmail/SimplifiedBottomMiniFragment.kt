/*
 * Fills a simplified bottom mini detail screen from the inherited appDetail: the app icon, title
 * and developer, plus permission and privacy entries that open their pages and record a click
 * event. The base fragment drives it through the overridden hooks for the layout id, info view,
 * bottom view and brand layout. onViewCreated passes tracking data to the root rendering layout.
 * Every view lookup goes through requireView, so these hooks need the fragment's view to exist.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.detail.RenderingDurationFrameLayout
import com.xiaomi.appuniverse.ui.detail.component.PermissionsTextView
import com.xiaomi.appuniverse.ui.detail.component.PrivacyPolicyTextView
import com.xiaomi.appuniverse.ui.permission.PermissionActivity
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.Trace

class SimplifiedBottomMiniFragment : BaseBottomMiniFragment() {

    override fun initBottomView() {
        // Without appInfo nothing is wired, and the permission and privacy entries keep their
        // layout defaults with no click handlers.
        val appInfo = appDetail.appInfo ?: return
        requireView().findViewById<PermissionsTextView>(R.id.permissions).setOnClickListener {
            val intent =
                Intent(context(), PermissionActivity::class.java)
            // The permission page gets the app id captured here, while the tracking call below
            // reads appDetail again at click time.
            intent.putExtra("appId", appInfo.appId)
            context().startActivity(intent)
            DetailTrackUtils.detailTrackClick(
                this@SimplifiedBottomMiniFragment,
                appDetail.appInfo?.appId,
                requireView().findViewById<PermissionsTextView>(R.id.permissions).text.toString(),
                "app_info",
                "detail_app_permission",
                "detail_app_permission"
            )
        }
        // When extraData is null, the privacy text stays as laid out and is not clickable.
        appInfo.extraData?.let { extraData ->
            requireView().findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy).text =
                extraData.getPrivacyTitle(this@SimplifiedBottomMiniFragment)
            requireView().findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy)
                .setOnClickListener {
                    AppDetailUtils.openPrivacyPage(
                        context(),
                        extraData.appPrivacy,
                        extraData.privacyUrl
                    )
                    DetailTrackUtils.detailTrackClick(
                        this@SimplifiedBottomMiniFragment,
                        appDetail.appInfo?.appId,
                        requireView().findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy).text.toString(),
                        "app_info",
                        "detail_privacy_details",
                        "detail_privacy_details"
                    )
                }
        }
    }

    override fun initInfoView() {
        // The base setup runs first, even when appInfo is missing and the rest is skipped.
        super.initInfoView()
        val appInfo = appDetail.appInfo ?: return
        // The icon size and corner radius are given in dp and converted to pixels for the current
        // screen density.
        val little = dp2Px(72.73f)
        val rounding = dp2Px(16.36f)

        AppDetailUtils.displayAppIcon(
            context(),
            requireView().findViewById(R.id.ivAppIcon),
            appDetail,
            little,
            rounding
        )
        // The display name may carry HTML markup, which is shown as styled text; a null publisher
        // name leaves the developer line empty.
        requireView().findViewById<TextView>(R.id.tvAppTitle).text =
            TextUtils.getHtmlStyleText(appInfo.displayName)
        requireView().findViewById<TextView>(R.id.tvAppDeveloper).text =
            appInfo.developerInfo?.publisherName
    }

    override fun adjustBrandLayout(appDetail: AppDetailV3) {
        // The appDetail argument is not read; only the current layout params of the brand row and
        // logo are passed on.
        val lp: ViewGroup.LayoutParams = requireView().findViewById<LinearLayout>(R.id.llBrand).layoutParams
        val ivLp: ViewGroup.LayoutParams =
            requireView().findViewById<ImageView>(R.id.brandLogo).layoutParams
        adjustBrandLayoutNormal(lp, ivLp)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-applies the brand sizing after rotation or another configuration change.
        adjustBrandLayout(appDetail)
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.fragment_detail_simplified_bottom_mini
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Trace.beginSection("onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        // Tracking data is set after the base view setup; the intent is null when the fragment is
        // not attached to an activity.
        requireView().findViewById<RenderingDurationFrameLayout>(R.id.parentLayout).initTrackData(
            pageRefInfo,
            isFromExternal,
            activity?.intent
        )
        Trace.endSection()
    }
}
