package com.xiaomi.appuniverse.common.component

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.business_ui.main.rank.view.HorizontalGroupAppItemView
import com.xiaomi.appuniverse.business_ui.today.view.TodayRecommendView
import com.xiaomi.appuniverse.common.component.base.BaseComponentBinderAdapter
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedListAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.componentbeans.TodayTopFeatured
import com.xiaomi.appuniverse.common.component.componentbeans.Topfeatured
import com.xiaomi.appuniverse.common.component.componentbeans.RankCategoryListComponent
import com.xiaomi.appuniverse.common.component.horizontalapps.HorizontalAppsComponent
import com.xiaomi.appuniverse.common.component.item_view.FeaturedListAppItemView
import com.xiaomi.appuniverse.common.component.item_view.GameMustPlayView
import com.xiaomi.appuniverse.common.component.item_view.RecommendView
import com.xiaomi.appuniverse.common.component.item_view.RichMediaAppItemView
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.utils.getComponentList
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.views
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.net.URL
import java.time.Duration

/**
 * The store's home feed page as the store stand-in serves it goes through ComponentParser and
 * BaseNativeMapping into a BaseComponentBinderAdapter: each card becomes its component class and
 * its rows are bound item views in the RecyclerView, named after the catalogue's apps. A card
 * bound in the view of an earlier card shows what its own data says: a banner shows the ad badge
 * only while it holds an ad.
 */
@RunWith(StoreServerTestRunner::class)
@Config(qualifiers = "w1200dp-h3000dp") // a screen on which every row and every side-by-side item shows
class ComponentMappingTest {

    /** A page that holds a RecyclerView with the component adapter, as the native feed pages do. */
    class ComponentListFragment : BaseFragment(), INativeFragmentContext<BaseFragment> {
        private val refInfo = RefInfo("componentMappingTest", 0)
        lateinit var recyclerView: RecyclerView
        lateinit var adapter: BaseComponentBinderAdapter<BaseNativeComponent>

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            recyclerView = RecyclerView(inflater.context)
            recyclerView.layoutManager = LinearLayoutManager(inflater.context)
            adapter = BaseComponentBinderAdapter(this)
            recyclerView.adapter = adapter
            return recyclerView
        }

        override fun getUIContext(): BaseFragment = this

        override fun getPageRefInfo(): RefInfo = refInfo

        override fun notifyExposeEvent() {}
    }

    @Test
    fun homeFeedCardsBecomeBoundItemViews() {
        val fragment = listFragment()
        val components = getComponentList(fragment, pageCards("featuredV5?page=0"), 0, HashMap())
        bind(fragment, components)

        val apps = listedApps()
        val topRated = apps.sortedWith(compareByDescending<JSONObject> { it.getDouble("rating") }
            .thenByDescending { it.getLong("downloads") }).take(6).map { it.getString("displayName") }
        val popular = apps.sortedByDescending { it.getLong("downloads") }.take(8).map { it.getString("displayName") }

        // one component for the side-by-side card, then one row component per popular app (the
        // page's video card follows)
        assertEquals(HorizontalAppsComponent::class.java, components[0].javaClass)
        assertEquals(List(popular.size) { FeaturedListAppComponent::class.java }, components.drop(1).take(popular.size).map { it.javaClass })

        val rows = (0..popular.size).map { row(fragment, it) }
        val horizontalItems = rows[0].findViewById<RecyclerView>(R.id.recycler_view)
        val shownTopRated = (0 until horizontalItems.childCount).map { shownName(horizontalItems.getChildAt(it)) }
        assertEquals(topRated, shownTopRated)
        rows.drop(1).forEach { assertEquals(FeaturedListAppItemView::class.java, it.javaClass) }
        assertEquals(popular, rows.drop(1).map(::shownName))
    }

    private val adBanner = """{"ads": 1, "tagStyle": {"text": "Sponsored"}}"""

    @Test
    fun recycledBannerShowsTheAdBadgeOnlyForAds() {
        val fragment = listFragment()
        val inflater = LayoutInflater.from(fragment.requireActivity())

        // a banner view bound to an ad, then reused for a plain banner, on the feed and on Today
        val banner = inflater.inflate(R.layout.native_component_recommend, null) as RecommendView
        banner.onBindData(fragment, JSONParser.get().fromJSON(adBanner, Topfeatured::class.java), 0)
        assertEquals(View.VISIBLE, banner.findViewById<View>(R.id.ad_logo_label).visibility)
        banner.onBindData(fragment, Topfeatured(), 1)
        assertEquals(View.GONE, banner.findViewById<View>(R.id.ad_logo_label).visibility)

        val today = inflater.inflate(R.layout.native_today_recommend_view, null) as TodayRecommendView
        today.onBindData(fragment, JSONParser.get().fromJSON(adBanner, TodayTopFeatured::class.java), 0)
        assertEquals(View.VISIBLE, today.findViewById<View>(R.id.ad_logo_label).visibility)
        today.onBindData(fragment, TodayTopFeatured(), 1)
        assertEquals(View.GONE, today.findViewById<View>(R.id.ad_logo_label).visibility)
    }

    /** A Today banner that opens with a transition shrinks its picture while pressed. */
    @Test
    fun pressedTodayBannerShrinksItsPicture() {
        val fragment = listFragment()
        val today = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.native_today_recommend_view, null) as TodayRecommendView
        today.onBindData(fragment, TodayTopFeatured(iconType = "1"), 0)
        today.findViewById<View>(R.id.component_recommend_banner_iv).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0.98f, today.findViewById<View>(R.id.image_layout).scaleX)
    }

    /** The games tab's chart block, bound into the view a block without charts hid, shows. */
    @Test
    fun rankBlockShowsInTheViewOfAnEmptyBlock() {
        val block = pageCards("recommend/gameV2?page=0").getJSONObject(0)
        val fragment = listFragment()
        val empty = component(fragment, block) as RankCategoryListComponent
        empty.data!!.rankCategory = emptyList()
        val view = bindFirst(fragment, empty)
        assertEquals(View.GONE, view.visibility)

        assertSame(view, bindFirst(fragment, component(fragment, block)))
        assertEquals(View.VISIBLE, view.visibility)
    }

    /** The chart block bound again with one game a chart (a refresh once the others are installed) shows only those games. */
    @Test
    fun rankBlockRefreshedWithShorterChartsShowsOnlyTheirGames() {
        val block = pageCards("recommend/gameV2?page=0").getJSONObject(0)
        val charts = block.getJSONObject("data").getJSONArray("rankCategory")
        val fragment = listFragment()
        val view = bindFirst(fragment, component(fragment, block))
        fun shown() = views(view).filterIsInstance<HorizontalGroupAppItemView>().filter { it.isShown }.map(::shownName)
        assertEquals(3, shown().size) // the first chart's top three

        for (i in 0 until charts.length()) charts.getJSONObject(i).getJSONArray("listApp").let { while (it.length() > 1) it.remove(1) }
        bindFirst(fragment, component(fragment, block))
        assertEquals(listOf(charts.getJSONObject(0).getJSONArray("listApp").getJSONObject(0).getString("displayName")), shown())
    }

    /** A rich-media card bound in the view of one whose app had a recommendation comment shows no comment of its own app's. */
    @Test
    fun richMediaCardDropsTheCommentOfTheAppBefore() {
        val chart = pageCards("recommend/gameV2?page=0")
            .getJSONObject(0).getJSONObject("data").getJSONArray("rankCategory").getJSONObject(0).getJSONArray("listApp")
        fun card(app: JSONObject) = JSONObject().put("type", "nativeFeaturedRichMediaWithCommentList")
            .put("data", JSONObject().put("listApp", JSONArray().put(app)))
        val fragment = listFragment()
        val commented = chart.getJSONObject(0).put("recommendComment", "Best puzzle of the year")
        val row = bindFirst(fragment, component(fragment, card(commented)))
        fun comment() = views(row).filterIsInstance<RichMediaAppItemView>().single().findViewById<TextView>(R.id.rec_comment).text.toString()
        assertEquals("Best puzzle of the year", comment())

        bindFirst(fragment, component(fragment, card(chart.getJSONObject(1))))
        assertEquals("", comment())
    }

    private fun listFragment(): ComponentListFragment {
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        val fragment = ComponentListFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /** Binds the one card, as the feed does on a refresh, and returns the view that shows it. */
    private fun bindFirst(fragment: ComponentListFragment, component: BaseNativeComponent): View {
        bind(fragment, listOf(component))
        return row(fragment, 0)
    }

    /** Gives the page these cards, as the feed does on a refresh, and lets it bind them. */
    private fun bind(fragment: ComponentListFragment, components: List<BaseNativeComponent>) {
        fragment.adapter.setDataList(components)
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
    }

    @Test
    fun titledRankVideoCardShowsItsTitleOnItsFirstItem() {
        val topRatedCard = pageCards("featuredV5?page=0").getJSONObject(0).getJSONObject("data")
        val (fragment) = showCards(JSONObject().put("type", "nativeFeaturedRankVideoList").put("data", topRatedCard))

        val label = row(fragment, 0).findViewById<View>(R.id.common_label)
        assertEquals(View.VISIBLE, label.visibility)
        assertEquals("Top rated", label.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun mustPlayCardFilteredDownToFourGamesTracksItsExposure() {
        // six games, of which the card keeps at most four once installed ones are left out
        val card = pageCards("featuredV5?page=0").getJSONObject(0).getJSONObject("data")
            .put("needFilterInstalled", JSONObject().put("minLen", 1).put("maxLen", 4))
        val (fragment, components) = showCards(JSONObject().put("type", "nativeGameMustPlay").put("data", card))

        val shown = (components[0].dataBean as ListAppsData).getFilteredApps(0, 1)!!
        assertEquals(4, shown.size)
        // the exposure pass goes over the card's six slots, all on screen
        (row(fragment, 0) as GameMustPlayView).getExposeEventItems(true)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // words are measured as drawn
    fun recycledHotWordTakesTheWidthOfItsOwnWord() {
        // the hot words card and the hot news card, each with a hot word long enough to be narrowed
        for ((type, list, key) in listOf(listOf("verticalHotWords", "hotWordsList", "hotWord"), listOf("verticalHotNews", "hotNewsList", "briefShow"))) {
            fun card(word: String, hot: Boolean) = JSONObject().put("type", type).put("data",
                JSONObject().put("title", "Hot searches").put(list, JSONArray().put(JSONObject().put(key, word).put("hotMark", hot))))
            val (fragment, components) = showCards(card("Offline maps for hiking trails, city walks and long cycling tours", true), card("Chess", false))
            val view = row(fragment, 0)
            val word = view.findViewById<TextView>(R.id.word)
            assertTrue(word.layoutParams.width > 0) // narrowed to its first line

            (view as IBindable).onBindItem(fragment, components[1].dataBean!!, 1)
            repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
            assertEquals("Chess", word.text.toString())
            assertEquals(type, ViewGroup.LayoutParams.WRAP_CONTENT, word.layoutParams.width)
        }
    }

    /** The cards of a feed page the store stand-in serves. */
    private fun pageCards(path: String) = JSONObject(URL(Constants.MARKET_URL_BASE + path).readText()).getJSONArray("list")

    /** The component the feed's parser makes of one card. */
    private fun component(fragment: ComponentListFragment, card: JSONObject) = getComponentList(fragment, JSONArray().put(card), 0, HashMap()).single()

    /** A page that shows these feed cards, bound as the feed binds them. */
    private fun showCards(vararg cards: JSONObject): Pair<ComponentListFragment, List<BaseNativeComponent>> {
        val fragment = listFragment()
        val components = getComponentList(fragment, JSONArray(cards.toList()), 0, HashMap())
        bind(fragment, components)
        return fragment to components
    }

    private fun row(fragment: ComponentListFragment, position: Int): View =
        fragment.recyclerView.findViewHolderForAdapterPosition(position)?.itemView ?: error("row $position not bound")

    /** The app name the user sees in an item view (its layouts hold one name view per item size). */
    private fun shownName(item: View): String {
        val names = mutableListOf<TextView>()
        fun collect(view: View) {
            if (view.id == R.id.display_name && view is TextView && view.isShown) names.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(item)
        return names.single().text.toString()
    }

    /** The catalogue the stand-in serves, listed apps only. */
    private fun listedApps(): List<JSONObject> {
        val text = javaClass.classLoader!!.getResource("com/xiaomi/appuniverse/stubs/server/catalogue.json")!!.readText()
        val apps = JSONObject(text).getJSONArray("apps")
        return (0 until apps.length()).map { apps.getJSONObject(it) }.filter { it.optBoolean("listed", true) }
    }
}
