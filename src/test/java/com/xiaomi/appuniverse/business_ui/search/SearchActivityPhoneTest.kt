package com.xiaomi.appuniverse.business_ui.search

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.SearchHistoryRecord
import com.xiaomi.appuniverse.stubs.server.StoreServer
import com.xiaomi.appuniverse.ui.SearchActivityPhone
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.visibleTexts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Searching the store from its search page, as a user types a keyword and submits it. */
@RunWith(StoreServerTestRunner::class)
class SearchActivityPhoneTest {

    @Test
    fun typedKeywordShowsTheMatchingCatalogueApps() {
        UserAgreement.notifyUserAgree()
        val activity = Robolectric.buildActivity(SearchActivityPhone::class.java).setup().get()
        // Runs the work the setup posted before the first keyword is typed.
        settle()

        submit(activity, "puzzle")

        val shown = waitForResults(activity, "puzzle")
        // Without this check, a keyword matching no catalogue app would pass the equality below
        // with two empty lists.
        assertTrue(shown.isNotEmpty())
        // Only the set of names is compared, not their on-screen order; for example, a list
        // showing [B, A] sorts to [A, B], which matches the already sorted catalogue list.
        assertEquals(catalogueMatches("puzzle"), shown.sorted())
    }

    @Test
    fun twoKeywordsGiveDifferentResultLists() {
        UserAgreement.notifyUserAgree()
        val activity = Robolectric.buildActivity(SearchActivityPhone::class.java).setup().get()
        settle()

        submit(activity, "lantern")
        val first = waitForResults(activity, "lantern")
        submit(activity, "live")
        val second = waitForResults(activity, "live")

        assertEquals(catalogueMatches("lantern"), first.sorted())
        assertEquals(catalogueMatches("live"), second.sorted())
        // Without this check, two keywords matching identical sets would pass even if the page
        // never replaced its first list.
        assertNotEquals(first.sorted(), second.sorted())
    }

    @Test
    fun openingShowsPopularSearchesAndNoMatchShowsNoResultPage() {
        UserAgreement.notifyUserAgree()
        val activity = Robolectric.buildActivity(SearchActivityPhone::class.java).setup().get()

        // the catalogue's most downloaded apps, under their heading, before anything is typed
        assertEquals(listOf("Popular searches", "River Video"), hintRows(activity) { "River Video" in it }.take(2))

        // a keyword without a match, after one with matches: the page says so, and no earlier result stays
        submit(activity, "puzzle")
        // Waiting for the puzzle results first means the no-match page must replace a populated
        // list.
        waitForResults(activity, "puzzle")
        submit(activity, "zzzq")
        var texts = emptyList<String>()
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && "No apps" !in texts) {
            settle()
            // idleFor only moves the looper clock, so the real sleep gives background threads time
            // to answer.
            Thread.sleep(100)
            texts = visibleTexts(activity.window.decorView)
        }
        // The message prints every shown text on failure, and no shown text may contain the word
        // null.
        assertTrue(texts.toString(), "No apps" in texts && texts.none { "null" in it })
        // shownNames returns an empty list both when the result list is hidden and when it has no
        // rows, so either outcome passes.
        assertEquals(emptyList<String>(), shownNames(activity))

        // a word typed, its suggestions shown, then cleared while the phone is busy for a second: the
        // history block holds the stored searches, not the word's suggestions
        val input = activity.searchView.findViewById<EditText>(android.R.id.input)
        input.setText("word")
        // Waits until the typed word's suggestions appear, so the clearing below replaces a shown
        // suggestion list.
        hintRows(activity) { "Word Garden" in it }
        input.setText("")
        Thread.sleep(1000)
        // The history part is read from the stored records at this moment, so it holds whatever
        // the earlier submits stored.
        val expected = listOf("Popular searches", "River Video", "Search history") + SearchHistoryRecord.queryAll() + "Clear search history"
        // Keeps the first two rows and everything from the history heading on; for example,
        // [Popular searches, River Video, X, Search history, puzzle, Clear search history] becomes
        // the same list without X.
        fun List<String>.blocks() = take(2) + dropWhile { it != "Search history" }
        // The wait condition is the same comparison, so hintRows polls until the blocks match or
        // ten seconds pass.
        assertEquals(expected, hintRows(activity) { it.blocks() == expected }.blocks())
    }

    @Test
    fun searchOnTabResultPageLeavesTheSharedEmptyRefAlone() {
        UserAgreement.notifyUserAgree()
        // with a search guide address, a keyword opens the native tab result page
        val config = PageConfig.get()
        // A non-empty search address makes a keyword open the native tab result page; the finally
        // block resets it even when the assertion fails.
        config.searchUrl = "https://example.org/search"
        try {
            // The keyword arrives in the searchString extra, so the search starts at launch
            // instead of being typed.
            Robolectric.buildActivity(SearchActivityPhone::class.java, Intent().putExtra("searchString", "puzzle")).setup()
            settle()
            // EMPTY_REF is one shared instance, and after this search its localOneTrackParams must
            // still be null.
            assertNull(RefInfo.EMPTY_REF.localOneTrackParams)
        } finally {
            config.searchUrl = ""
        }
    }

    /** The texts of the hint list's rows, once [until] holds for them or 10 seconds have passed. */
    private fun hintRows(activity: SearchActivityPhone, until: (List<String>) -> Boolean): List<String> {
        // A missing adapter counts as zero rows.
        val hints = activity.findViewById<ListView>(R.id.hint_list)
        var rows = emptyList<String>()
        val deadline = System.currentTimeMillis() + 10_000
        // The condition is checked before the first read, so a condition that holds for an empty
        // list returns an empty list at once.
        while (System.currentTimeMillis() < deadline && !until(rows)) {
            settle()
            // Each row is built fresh by getView with no view to reuse, so rows outside the
            // visible part are read too.
            rows = (0 until (hints.adapter?.count ?: 0)).flatMap { visibleTexts(hints.adapter.getView(it, null, hints)) }
        }
        return rows
    }

    @Test
    fun otherMarketIsSearchedAndItsAppShown() {
        UserAgreement.notifyUserAgree()
        val activity = Robolectric.buildActivity(SearchActivityPhone::class.java).setup().get()
        settle()
        submit(activity, "notes")
        waitForResults(activity, "notes")

        // the row under the results that offers the market holding apps for the keyword
        val otherMarket = activity.listRow("Search in Open Shelf")!!
        // The !! fails the test here when no result row offers the market.
        otherMarket.performClick()
        // Robolectric does not launch started activities, so start builds the one the click asked
        // for; the cast requires it to be another search page.
        val market = start(shadowOf(activity).nextStartedActivity) as SearchActivityPhone
        var app: View? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline && app == null) {
            settle()
            app = market.listRow("Margin Notes")
        }
        app!!.performClick()
        val detail = start(shadowOf(market).nextStartedActivity)
        var texts = emptyList<String>()
        // The detail page's wait ends ten seconds after the first wait's deadline, so the two
        // waits together last at most twenty seconds from the first deadline's start.
        while (System.currentTimeMillis() < deadline + 10_000 && "Open Shelf Labs" !in texts) {
            settle()
            texts = visibleTexts(detail.window.decorView)
        }
        assertTrue(texts.toString(), texts.containsAll(listOf("Margin Notes", "Open Shelf Labs")))
    }

    private fun SearchActivityPhone.listRow(text: String): View? {
        val list = findViewById<ListView>(R.id.search_list) ?: return null
        // Builds every row and returns the first whose texts include the given text, or null when
        // no row matches or the list is absent.
        return (0 until (list.adapter?.count ?: 0)).map { list.adapter.getView(it, null, list) }.firstOrNull { text in visibleTexts(it) }
    }

    private fun start(intent: Intent?): Activity {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /** Types the keyword into the search box and presses the keyboard's search key. */
    private fun submit(activity: SearchActivityPhone, keyword: String) {
        val input = activity.searchView.findViewById<EditText>(android.R.id.input)
        input.setText(keyword)
        // Lets the text-change handling run before the search action, which then sees the typed
        // keyword.
        settle()
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle()
    }

    /** The app names in the result list once it shows those of the catalogue for the keyword. */
    private fun waitForResults(activity: SearchActivityPhone, keyword: String): List<String> {
        val expected = catalogueMatches(keyword)
        var shown = emptyList<String>()
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            settle()
            shown = shownNames(activity)
            // Compares sorted names against the already sorted expected list, and stops on the
            // first match.
            if (shown.sorted() == expected) break
        }
        return shown
    }

    /** Each row of the shown result list as its adapter binds it when scrolled into view. */
    private fun shownNames(activity: SearchActivityPhone): List<String> {
        val list = activity.findViewById<ListView>(R.id.search_list) ?: return emptyList()
        // A hidden list yields nothing, even if its adapter still holds rows from an earlier
        // search.
        if (!list.isShown || list.adapter == null) return emptyList()
        val names = ArrayList<String>()
        for (position in 0 until list.adapter.count) {
            collectNames(list.adapter.getView(position, null, list), names)
        }
        return names
    }

    private fun collectNames(view: View, names: MutableList<String>) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        // Only TextViews with the name id and non-blank text count; they are collected depth-first
        // in layout order.
        if (view is TextView && view.id == R.id.name && view.text.isNotBlank()) names.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectNames(view.getChildAt(i), names)
    }

    /**
     * Names of the listed catalogue apps whose name, brief, publisher, category or tags hold the
     * keyword, ignoring case, in name order.
     */
    private fun catalogueMatches(keyword: String): List<String> {
        // Reads the catalogue from the classpath next to StoreServer; the !! fails if the resource
        // is absent.
        val text = StoreServer::class.java.getResourceAsStream("catalogue.json")!!.use { it.readBytes().decodeToString() }
        val root = JSONObject(text)
        val categories = HashMap<Int, String>()
        val categoryList = root.getJSONArray("categories")
        for (i in 0 until categoryList.length()) {
            val category = categoryList.getJSONObject(i)
            // Maps category ids to names, so a keyword can match an app's category name.
            categories[category.getInt("id")] = category.getString("name")
        }
        val word = keyword.lowercase()
        val names = ArrayList<String>()
        val apps = root.getJSONArray("apps")
        for (i in 0 until apps.length()) {
            val app = apps.getJSONObject(i)
            // An app without a listed flag counts as listed, and apps with listed set to false are
            // skipped.
            if (!app.optBoolean("listed", true)) continue
            val tags = app.getJSONArray("tags")
            val fields = listOf(app.getString("displayName"), app.getString("brief"), app.getString("publisher"),
                categories[app.getInt("categoryId")].orEmpty()) + (0 until tags.length()).map { tags.getString(it) }
            // Matching ignores case; for example, "Puzzle" becomes "puzzle" and matches a
            // "Puzzles" tag. An empty keyword matches every listed app.
            if (fields.any { it.lowercase().contains(word) }) names.add(app.getString("displayName"))
        }
        return names.sorted()
    }

    private fun settle() {
        // Four 250 ms steps give one second of main-looper time, running every posted task due
        // within it.
        repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }
    }
}
