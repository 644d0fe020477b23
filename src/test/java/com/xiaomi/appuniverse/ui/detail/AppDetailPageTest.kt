package com.xiaomi.appuniverse.ui.detail

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.miui.server.appupdate.IAppUpdateMarketService
import com.xiaomi.appuniverse.CallerHost
import com.xiaomi.appuniverse.DeviceRun
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.business_core.update.external.AppUpdateFloatCardLayout
import com.xiaomi.appuniverse.business_core.update.external.AppUpdateMarketService
import com.xiaomi.appuniverse.business_ui.detail.DetailCommentFragment
import com.xiaomi.appuniverse.business_ui.detail.DetailDetailFragment
import com.xiaomi.appuniverse.business_ui.detail.DetailRecommendFragment
import com.xiaomi.appuniverse.business_ui.detail.DeveloperCertificationActivity
import com.xiaomi.appuniverse.business_ui.detail.view.screenshot.ScreenShotListView
import com.xiaomi.appuniverse.business_ui.subpage.view.SubpageCardItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfoWithCover
import com.xiaomi.appuniverse.common.component.componentbeans.SubpageCardData
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionDownloadView
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadView
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.player.AppVideoDetailActivity
import com.xiaomi.appuniverse.common.player.FullScreenPlayControllerView
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.openLink
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.ExpandableTextView
import com.xiaomi.appuniverse.ui.SameDeveloperActivity
import com.xiaomi.appuniverse.ui.floatminicard.FloatWindowManager
import com.xiaomi.appuniverse.ui.floatminicard.IFloatCardLayout
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.views
import com.xiaomi.appuniverse.visibleTexts
import com.xiaomi.appuniverse.waitFor
import com.xiaomi.appuniverse.widget.SecondaryAppListItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodecList
import java.time.Duration

/**
 * The pages a details link leads to: the detail page with its button, tabs and share, the native
 * page of an app id with its permissions, an unknown package, the related-app pages, the developer
 * page and the detail video's viewer; each shows the catalogue's data.
 */
@RunWith(StoreServerTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class AppDetailPageTest {

    @Before
    fun agree() {
        UserAgreement.notifyUserAgree()
    }

    @Test
    fun detailsLinkShowsButtonTabsAndShareText() {
        // the app is installed at an older version than the store's (95)
        val device = DeviceRun()
        CallerHost().install("org.sample.lanternreader", 10_700, versionCode = 90)
        device.installSystemMarket()
        device.wifi()
        val page = openLink("market://details?id=org.sample.lanternreader") { it.tabTexts(DetailDetailFragment::class.java).isNotEmpty() }

        val button = page.findViewById<ActionContainer>(R.id.detail_action_container).itemAction
        assertEquals("org.sample.lanternreader", (button as DownloadView).appInfo?.packageName)
        // the Details, Reviews and Related tabs, each as its tab is chosen; Details leads with the
        // app's four screenshots and its description
        page.showTab("Details", DetailDetailFragment::class.java, "Read books with a warm night mode.")
        assertEquals(4, views(page.window.decorView).filterIsInstance<ScreenShotListView>().single()
            .findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount)
        // a tap on the brief opens its sheet, with the description and what's new
        findTextView(page.window.decorView, "Read books with a warm night mode.")!!.performClick()
        assertNotNull(waitFor { visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).takeIf {
            it.containsAll(listOf("Opens common e-book files, remembers your place and dims the page at night.", "New serif font.")) } })
        ShadowDialog.getLatestDialog().dismiss()
        page.showTab("Reviews", DetailCommentFragment::class.java, "The night mode is lovely for reading in bed.")
        page.showTab("Related", DetailRecommendFragment::class.java, "Word Garden")
        page.showTab("Details", DetailDetailFragment::class.java, "2 reviews")

        // Share in the top bar's menu hands the chooser the app's name and link
        page.findViewById<View>(R.id.top_bar_menu_layout).performClick()
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findList()!!
        val share = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == "Share" }
        menu.performItemClick(menu.adapter.getView(share, null, menu), share, 0)
        val chooser = waitFor { shadowOf(page).nextStartedActivity }!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("I found Paper Lantern Reader in the app store: http://app.store.example/detail/1004",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // the button offers the update, and a tap installs the store's version
        assertEquals("Update", (button as ActionDownloadView).itemsTextViewText)
        button.performClick()
        assertTrue(device.waitFor(30) { device.context.packageManager.getPackageInfo("org.sample.lanternreader", 0).longVersionCode == 95L })

        // the system's update prompt (xmsf) has the store update an older Quick Torch: the float
        // card it opens starts the update by itself
        val host = CallerHost().apply { install("org.sample.quicktorch", 10_701, versionCode = 20) }
        host.install("com.xiaomi.xmsf", 10_702, system = true)
        val prompt = IAppUpdateMarketService.Stub.asInterface(host.bind(Intent().setClassName(device.context, AppUpdateMarketService::class.java.name)))
        ShadowBinder.setCallingUid(10_702)
        prompt.updateApp("org.sample.quicktorch", 1, 1, 0, 5_000)
        assertTrue(device.waitFor(30) { device.context.packageManager.getPackageInfo("org.sample.quicktorch", 0).longVersionCode == 30L })
        // a second prompt while Quick Torch's card is still up shows the update card too
        val cards = FloatWindowManager.getInstance()
        assertTrue(cards.isFloatWindowShow)
        host.install("org.sample.pocketnotes", 10_703, versionCode = 400)
        prompt.updateApp("org.sample.pocketnotes", 1, 1, 0, 5_000)
        assertTrue(device.waitFor { (cards.layout as? IFloatCardLayout)?.getPkgName() == "org.sample.pocketnotes" })
        assertTrue(cards.layout is AppUpdateFloatCardLayout)
        // and leaves the screen once the update is installed
        assertTrue(device.waitFor(30) { device.context.packageManager.getPackageInfo("org.sample.pocketnotes", 0).longVersionCode == 412L && !cards.isFloatWindowShow })
    }

    @Test
    fun unknownPackageTakesTheNotFoundPath() {
        val page = openLink("market://details?id=org.sample.notlisted") { it is AppNotRecordActivity }

        assertTrue(page is AppNotRecordActivity)
        val search = waitFor { shadowOf(page).nextStartedActivity }!!
        assertEquals(Intent.ACTION_WEB_SEARCH, search.action)
        assertEquals("org.sample.notlisted", search.getStringExtra(SearchManager.QUERY))
    }

    @Test
    fun appIdLinkShowsRelatedAppsAndPermissionsAndDeveloper() {
        // the native page: its related apps' icons load into their image switchers
        val page = openLink("market://details?appId=1003") { visibleTexts(it.window.decorView).contains("Permissions (3)") }
        assertTrue(visibleTexts(page.findViewById(R.id.relate_apps)).contains("Pocket Notes"))
        // More under the description, held to three lines, shows all of it
        val description = page.findViewById<ExpandableTextView>(R.id.top_info)
        description.findViewById<View>(R.id.expand_button).performClick()
        assertEquals(Int.MAX_VALUE, description.mainTextView.maxLines)

        page.findViewById<View>(R.id.permission_icon).performClick()
        val permissions = start(shadowOf(page).nextStartedActivity)
        assertNotNull(waitFor { visibleTexts(permissions.window.decorView).takeIf { it.containsAll(listOf("Precise location", "Photos and videos")) } })

        DeveloperCertificationActivity.startDeveloperCertActivity(page, "org.sample.filecourier", Bundle())
        val developer = start(shadowOf(page).nextStartedActivity)
        assertNotNull(waitFor { visibleTexts(developer.window.decorView).takeIf { it.containsAll(listOf("Developer information", "Developer：Harbour Apps\nPackage：org.sample.filecourier")) } })
    }

    @Test
    fun appIdLinkRelatedAndSameDeveloperRowsInstall() {
        val device = DeviceRun()
        device.installSystemMarket()
        device.wifi()
        val page = openLink("market://details?appId=1003") { visibleTexts(it.window.decorView).contains("Coin Ledger") }
        // the lists offer no "Show all" that nothing answers
        assertTrue("Show all" !in visibleTexts(page.window.decorView))
        // a related row's and a same-developer row's Install each install their app
        for ((list, app) in listOf(R.id.relate_apps to "org.sample.pocketnotes", R.id.same_developer_container to "org.sample.coinledger")) {
            val row = views(page.findViewById(list)).filterIsInstance<SecondaryAppListItem>().first { it.appInfo.packageName == app }
            row.findViewById<ActionContainer>(R.id.download_progress_btn).itemAction!!.performClick()
            assertTrue(app, device.waitFor(30) { runCatching { device.context.packageManager.getPackageInfo(app, 0) }.isSuccess })
        }
    }

    @Test
    fun sameDeveloperPageFollowsANewAppId() {
        // the page is opened again (clear top) for another app: it lists that app's developer
        val intent = Intent(RuntimeEnvironment.getApplication(), SameDeveloperActivity::class.java)
        val controller = Robolectric.buildActivity(SameDeveloperActivity::class.java, Intent(intent).putExtra("appId", "1003")).setup()
        val page = controller.get()
        assertNotNull(waitFor { visibleTexts(page.window.decorView).takeIf { it.contains("Coin Ledger") } })
        controller.newIntent(Intent(intent).putExtra("appId", "1001"))
        assertNotNull(waitFor { visibleTexts(page.window.decorView).takeIf { it.contains("Quick Torch") } })
        assertEquals("Quiet Desk Software", page.title.toString())
    }

    @Test
    fun loadedH5PageStaysShownPastItsLoadingTimeout() {
        // the H5 detail's web view on a detail page, given a second to load, loads in time
        val page = openLink("market://details?appId=1003") { visibleTexts(it.window.decorView).contains("Permissions (3)") }
        val h5 = LayoutInflater.from(page).inflate(R.layout.layout_direct_webview_with_loading, null) as DirectWebViewWithLoading
        h5.setMaxLoadingTime(1000)
        h5.loadUrl("https://h5.example/detail")
        h5.loadSuccess()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, h5.getWebView()!!.visibility)
    }

    @Test
    fun subpageCardAndCollectionListCatalogueApps() {
        val similar = openLink("market://subpagecard?appId=1001&tagId=1") { visibleTexts(it.window.decorView).contains("Quick Torch") }
        assertTrue(visibleTexts(similar.window.decorView).contains("Similar apps"))

        val tools = listOf("Pocket Notes", "Quick Torch", "File Courier")
        val collection = openLink("market://collections?id=1") { visibleTexts(it.window.decorView).containsAll(tools) }
        assertTrue(visibleTexts(collection.window.decorView).containsAll(tools))
    }

    @Test
    fun subpageCardWithTopCarouselAndNoHostShowsItsApp() {
        val similar = openLink("market://subpagecard?appId=1001&tagId=1") { views(it.window.decorView).count { v -> v is SubpageCardItemView } > 1 }
        val cards = views(similar.window.decorView).filterIsInstance<SubpageCardItemView>()
        val other = cards[1].getItemRefInfoInterface() as SubpageCardData
        // the second card's app, its screenshots shown in the top carousel, sent without an image
        // host, bound to the first card's view as the list binds a reused view
        val top = other.copy(host = null, style = other.style!!.copy(carouselLayout = 1),
            carousel = other.carousel!!.map { it.copy(orientation = 1) }).apply { initPos(0) }
        @Suppress("UNCHECKED_CAST")
        val page = FragmentManager.findFragment<Fragment>(cards[0]) as INativeFragmentContext<BaseFragment>
        cards[0].onBindItem(page, top, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(visibleTexts(cards[0]).contains(other.appInfoV3!!.displayName))
    }

    @Test
    fun detailVideoOpensInTheFullScreenViewer() {
        // the device's AVC video decoder, which the player asks about
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.sample.avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        // River Video's detail, as the detail pages load it; its Details card leads with the video
        val detail = runBlocking(Dispatchers.IO) { CoroutineRepository.getAppDetailBasicInfo("1008", HashMap()) }
        val card = (detail.detailTabList!!.first() as Map<*, *>)["data"] as Map<*, *>
        val video = ((card["detailVideoAndScreenshotList"] as List<*>).first() as Map<*, *>)["appVideoInfoWithCover"] as Map<*, *>

        // the intent the detail player's full-screen button sends
        val viewer = start(Intent(RuntimeEnvironment.getApplication(), AppVideoDetailActivity::class.java)
            .putExtra("app_detail", detail)
            .putExtra("app_video_info", AppVideoInfoWithCover(video["videoUrl"] as String, true, video["coverUrl"] as String))
            .putExtra("refInfo", RefInfo("detail", 0) as android.os.Parcelable)
            .putExtra("displayName", "River Video"))
        assertFalse(viewer.isFinishing)
        assertNotNull(waitFor { visibleTexts(viewer.window.decorView).takeIf { it.contains("River Video") } })

        // a tap on the video shows its controls in place of the thin progress bar, which is back once they fade out
        val bar = viewer.findViewById<View>(R.id.gcssdk_player_bottom_seekBar)
        views(viewer.window.decorView).first { it is FullScreenPlayControllerView }.performClick()
        assertEquals(View.GONE, bar.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(View.VISIBLE, bar.visibility)
    }

    private fun start(intent: Intent?): Activity {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /** Chooses the tab and waits until its page shows the text. */
    private fun Activity.showTab(title: String, page: Class<out Fragment>, text: String) {
        findTextView(window.decorView, title)!!.performClick()
        assertTrue("$title: ${tabTexts(page)}", waitFor { tabTexts(page).contains(text).takeIf { it } } == true)
    }

    private fun Activity.tabTexts(page: Class<out Fragment>): List<String> {
        val detail = (this as FragmentActivity).supportFragmentManager.fragments.firstOrNull { it is AppDetailFragmentV2 } ?: return emptyList()
        return detail.childFragmentManager.fragments.firstOrNull { page.isInstance(it) }?.view?.let(::visibleTexts).orEmpty()
    }

    private fun findTextView(view: View, text: String): View? {
        if (view is android.widget.TextView && view.text.toString() == text && view.isShown) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) findTextView(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun View.findList(): ListView? {
        if (this is ListView) return this
        if (this is android.view.ViewGroup) for (i in 0 until childCount) getChildAt(i).findList()?.let { return it }
        return null
    }
}
