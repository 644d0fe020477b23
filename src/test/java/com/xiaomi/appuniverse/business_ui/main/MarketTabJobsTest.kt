package com.xiaomi.appuniverse.business_ui.main

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.business_ui.main.homeV2.NativeShortPlayInflowFragment
import com.xiaomi.appuniverse.business_ui.main.rank.view.HorizontalGroupAppItemView
import com.xiaomi.appuniverse.business_ui.main.rank.view.RankListAppItemView
import com.xiaomi.appuniverse.common.component.componentbeans.ShortPlayCollectionData
import com.xiaomi.appuniverse.common.player.PlayerViewForVideoFeed
import com.xiaomi.appuniverse.common.player.VideoPlayerManager
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.launcherIntent
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.openLink
import com.xiaomi.appuniverse.service.WebResourceService
import com.xiaomi.appuniverse.ui.ClosedBetaRegistrationHelper
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.appuniverse.views
import com.xiaomi.appuniverse.visibleTexts
import miuix.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList
import java.time.Duration

/**
 * The jobs a user reaches from the launcher start (consent, then tab and card taps), each showing
 * what the store stand-in computes from its catalogue.
 */
@RunWith(StoreServerTestRunner::class)
class MarketTabJobsTest {

    private lateinit var main: ActivityController<MarketTabActivity>
    private lateinit var current: Activity

    /** The store's page closes, so the next test starts with no store page open. */
    @After
    fun leave() {
        main.pause().stop().destroy()
        uptime = SystemClock.elapsedRealtime()
    }

    /** Home after consent: page 1 under the "Popular" title, page 2 when scrolled, a Popular row opens its detail page. */
    @Test
    fun homeFeedPagesAndPopularRow() {
        launchAndAgree()
        waitFor("home page 1") { texts().containsAll(listOf("Popular", "River Video")) }
        val list = listShowing("River Video")
        // Gem Lines, among the least downloaded, is on page 2 only
        waitFor("home page 2") { list.scrollToPosition(list.adapter!!.itemCount - 1); "Gem Lines" in texts() }

        list.scrollToPosition(0)
        idle(1)
        rowShowing("River Video").performClick()
        follow("River Video's detail page") { texts().containsAll(listOf("River Video", "3.9 points")) }
    }

    /**
     * The home's video cards: a series' collection button opens its episode picker, a long press the
     * feedback dialog, whose choice is sent, and a hot entry the video inflow page on that clip, which
     * then plays.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // views are measured as drawn, so the page finds its player in view
    fun videoInflowFromVideoCard() {
        addDecoder()
        launchAndAgree()
        waitFor("home page 1") { "Popular" in texts() }
        val list = listShowing("Popular")
        var position = 0
        // a series' collection button opens its episode picker
        waitFor("a series' card") { list.scrollToPosition(position++); "Block Cascade  合集" in texts() }
        val series = rowShowing("Block Cascade  合集")
        tap("Block Cascade  合集")
        waitFor("its episodes") { dialogTexts().containsAll(listOf("Daily challenge in ninety seconds", "Ten lines at once")) }
        ShadowDialog.getLatestDialog().dismiss()
        // a long press on its clip opens the feedback dialog; the store answers the choice
        views(series).first { it is PlayerViewForVideoFeed }.performLongClick()
        val feedback = ShadowDialog.getLatestDialog() as AlertDialog
        views(feedback.window!!.decorView).first { it is TextView && it.text == "Not interested in this game" }.performClick()
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the choice sent") { ShadowLog.getLogs().any { it.msg.startsWith("code: 0, msg: feedback 2 on") } }
        // the last box, "Other" with the user's words, is sent too
        views(series).first { it is PlayerViewForVideoFeed }.performLongClick()
        val other = ShadowDialog.getLatestDialog() as AlertDialog
        views(other.window!!.decorView).first { it is TextView && it.text == "Other" }.performClick()
        other.findViewById<EditText>(R.id.other_comments_edit_text)!!.setText("Too loud")
        other.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the other comment sent") { ShadowLog.getLogs().any { it.msg.startsWith("code: 0, msg: feedback 6 on") } }
        waitFor("a video card") { list.scrollToPosition(position++); texts().any { it.startsWith("Hot #") } }
        val hot = texts().first { it.startsWith("Hot #") }
        val clip = visibleTexts(rowShowing(hot)).first()
        tap(hot)
        open(nextStarted())
        waitFor("the inflow page on $clip") { clip in texts() }
        // the page starts the clip's player once it settles
        idle(3)
        assertTrue(clip in texts())
    }

    /** The games tab's sub-tabs are the catalogue's game categories, once the page configuration is fetched. */
    @Test
    fun gameCategoryTabs() {
        launchWithFetchedPageConfiguration()
        tap("Games")
        waitFor("game categories") { texts().containsAll(listOf("Puzzle", "Racing", "Strategy")) }
        tap("Puzzle")
        waitFor("puzzle games") { texts().containsAll(listOf("Block Cascade", "Gem Lines")) }
    }

    /**
     * The home's short-drama tab, once the page configuration is fetched, lists the catalogue's dramas
     * and plays the first; a drama's collection button opens its episode picker.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shortDramaTab() {
        addDecoder()
        launchWithFetchedPageConfiguration()
        tap("Short dramas")
        val list = listShowing("Episode 1 | The lamp goes out")
        waitFor("the first drama plays") { started(rowShowing("Episode 1 | The lamp goes out")) }
        waitFor("the second drama") { list.scrollToPosition(1); "Episode 1 | A book comes back" in texts() }
        tap(" 合集·The Night Library的第1集")
        waitFor("its episodes") { dialogTexts().containsAll(listOf("Episode 1 | A book comes back", "Episode 2 | The reader in the attic")) }
    }

    /** The short-drama inflow page titles its series; another series chosen there (its picker's event) retitles it. */
    @Test
    fun shortDramaInflowTakesTheChosenSeries() {
        addDecoder()
        launchAndAgree()
        waitFor("home page 1") { "Popular" in texts() }
        JumpUtils.openShortPlayInflowPage(current, ShortPlayCollectionData("Paper Lantern Reader", "org.sample.lanternreader",
            "The Night Library", 1, "playlet-1004-1", 0, true, 2))
        open(nextStarted())
        waitFor("the series' title") { "The Night Library · complete, 2 episodes" in texts() }
        EventBusWrapper.post(NativeShortPlayInflowFragment.ShortPlayInfo("River Video", "org.sample.rivervideo",
            "Lighthouse Keepers", 1, "playlet-1008-1", 0, true, 3))
        waitFor("the chosen series' title") { "Lighthouse Keepers · complete, 3 episodes" in texts() }
    }

    /** The rank tab lists apps most downloaded first; the Rising list's first three carry the first, second and third badges. */
    @Test
    fun rankTab() {
        launchAndAgree()
        waitFor("home page 1") { "Popular" in texts() }
        tap("Rank")
        waitFor("rank list") { texts().containsAll(listOf("Most downloaded", "River Video", "Quick Torch", "Snap Studio")) }
        val shown = texts()
        assertTrue(shown.indexOf("River Video") < shown.indexOf("Quick Torch"))
        assertTrue(shown.indexOf("Quick Torch") < shown.indexOf("Snap Studio"))
        // the words beside the lists' switch say what it does
        assertEquals(setOf("Hide installed apps"), views(current.window.decorView).filter { it.id == R.id.filter_remind }.map { (it as TextView).text.toString() }.toSet())
        tap("Rising")
        val badges = listOf(R.drawable.native_rank_item_svg_1, R.drawable.native_rank_item_svg_2, R.drawable.native_rank_item_svg_3)
        waitFor("the Rising list from the first badge") {
            views(current.window.decorView).filterIsInstance<RecyclerView>()
                .map { list -> views(list).filterIsInstance<RankListAppItemView>().take(3) }
                .any { rows ->
                    rows.map { it.findViewById<TextView>(R.id.display_name).text } == listOf("River Video", "Word Garden", "Paper Lantern Reader") &&
                        rows.map { row -> row.findViewById<ImageView>(R.id.iv_app_ranking).drawable?.let { shadowOf(it).createdFromResId } } == badges
                }
        }
        // a rank link that names no tab opens on the first list too (the pages started so far,
        // such as the consent's recommendation page, are not the link's)
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        current = openLink("market://rank") { "River Video" in visibleTexts(it.window.decorView) }
        waitFor("the linked rank list") { texts().containsAll(listOf("Most downloaded", "River Video", "Quick Torch")) }
    }

    /** The games tab opens with the charts' block: each chart's top three games side by side, each place with a badge of its own. */
    @Test
    fun rankGroupBlock() {
        launchAndAgree()
        waitFor("home page 1") { "Popular" in texts() }
        tap("Games")
        fun block() = views(current.window.decorView).filterIsInstance<HorizontalGroupAppItemView>()
        waitFor("the block's games") { block().flatMap { visibleTexts(it) }.containsAll(listOf("Block Cascade", "Harbor Racer", "Kingdom Tiles")) }
        val colours = block().take(3).map { (it.findViewById<ImageView>(R.id.rank_iv).drawable.current as? GradientDrawable)?.color?.defaultColor }
        assertTrue("badges $colours", null !in colours && colours.distinct().size == 3)
    }

    /** A collection of the collections tab opens its recommendation page with the next collections. */
    @Test
    fun collectionAndRecommendation() {
        launchAndAgree()
        waitFor("home page 1") { "Popular" in texts() }
        tap("Collections")
        // the newest app's collection comes first
        waitFor("collections") { "Gem Lines" in texts() }
        tap("Gem Lines")
        open(nextStarted())
        waitFor("recommendation page") { texts().containsAll(listOf("Gem Lines", "River Video")) }
    }

    /** The Mine tab shows the signed-out account and its shortcut rows. */
    @Test
    fun mineTab() {
        launchAndAgree()
        waitFor("home page 1") { "Popular" in texts() }
        tap("Mine")
        waitFor("mine rows") { texts().containsAll(listOf("Not signed in", "Install history", "My subscriptions")) }
    }

    /**
     * The store's first start; the user leaves it, the system runs the web-resource check that the
     * consent started, and the user opens the store again.
     */
    private fun launchWithFetchedPageConfiguration() {
        launchAndAgree()
        waitFor("home page 1") { "Popular" in texts() }
        main.pause().stop().destroy()
        val app = RuntimeEnvironment.getApplication()
        val preset = PageConfig.get()
        generateSequence { shadowOf(app).nextStartedService }
            .filter { it.component?.className == WebResourceService::class.java.name }
            .forEach { Robolectric.buildService(WebResourceService::class.java, it).create().startCommand(0, 1) }
        waitFor("the page configuration fetched") { PageConfig.get() !== preset }
        launchAndAgree()
    }

    /** A device's H.264 decoder, which the player's CodecSupport asks for (the host has none). */
    private fun addDecoder() {
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(false)
            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.host.avc.decoder").setCapabilities(capabilities).build())
    }

    /** The launcher starts the store; the user agrees on the consent dialog (shown until agreed once). */
    private fun launchAndAgree() {
        // the clock goes on from the earlier tests': ViewUtils' fast-click guard keeps the last
        // click's time in a static field
        val behind = uptime - SystemClock.elapsedRealtime()
        if (behind >= 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind + 1000))
        ClosedBetaRegistrationHelper.setRegistered(true)
        val intent = launcherIntent()
        main = Robolectric.buildActivity(MarketTabActivity::class.java, intent).setup()
        current = main.get()
        idle(2)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.tv_positive)?.performClick()
    }

    /** Creates the activity an intent names or resolves to, as the system does for a started activity. */
    private fun open(intent: Intent): Activity {
        val component = intent.component ?: RuntimeEnvironment.getApplication().packageManager
            .resolveActivity(intent, 0)!!.activityInfo.let { ComponentName(it.packageName, it.name) }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        current = Robolectric.buildActivity(type, intent).setup().get()
        idle(2)
        return current
    }

    /** Opens the pages that the current one starts, one after the other, until the screen meets the condition. */
    private fun follow(what: String, condition: () -> Boolean) {
        repeat(5) {
            open(nextStarted())
            repeat(20) {
                if (condition()) return
                if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) return@repeat
                idle(0)
            }
        }
        throw AssertionError("$what: screen shows ${texts()}")
    }

    private fun nextStarted(): Intent {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = null
        repeat(40) {
            intent = shadowOf(app).nextStartedActivity
            if (intent != null) return intent!!
            idle(0)
        }
        throw AssertionError("no activity started; screen shows ${texts()}")
    }

    private fun idle(seconds: Int) {
        repeat(seconds * 4 + 1) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(50)
        }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(60) {
            if (condition()) return
            idle(0)
        }
        throw AssertionError("$what: screen shows ${texts()}")
    }

    private fun texts(): List<String> = visibleTexts(current.window.decorView)

    private fun dialogTexts(): List<String> = visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView)

    /** Whether the row's player was started on its clip (the host decodes no frames, so none reports playing). */
    private fun started(row: View): Boolean = views(row).filterIsInstance<PlayerViewForVideoFeed>()
        .any { VideoPlayerManager.getInstance().isCurrentVideo(it.appInfoWithCover.videoUrl) }

    private fun shownText(text: String): TextView {
        fun find(view: View): TextView? {
            if (!view.isShown) return null
            if (view is TextView && view.text.toString() == text) return view
            return if (view is ViewGroup) (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) } else null
        }
        return find(current.window.decorView) ?: throw AssertionError("no \"$text\" in ${texts()}")
    }

    /** Taps what a user sees as that text: the nearest view that takes clicks. */
    private fun tap(text: String) {
        var view: View? = shownText(text)
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        (view ?: shownText(text)).performClick()
        idle(2)
    }

    private fun listShowing(text: String): RecyclerView {
        var view: View? = shownText(text)
        while (view !is RecyclerView) view = view!!.parent as View
        return view
    }

    /** The list row (the view a list holds) that shows the text. */
    private fun rowShowing(text: String): View {
        var view: View = shownText(text)
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    private companion object {
        var uptime = 0L
    }
}
