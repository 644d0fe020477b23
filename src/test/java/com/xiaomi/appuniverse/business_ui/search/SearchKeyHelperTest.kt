/*
 * Checks SearchKeyHelper's two recent-key lists on fresh helpers: the three-key list is joined by
 * underscores with the newest key first, and the five-key list is joined by commas and kept apart
 * from the other.
 */
package com.xiaomi.appuniverse.business_ui.search

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchKeyHelperTest {

    @Test
    fun recentKeysMoveToFrontWithoutDuplicatesAndAreCapped() {
        val helper = SearchKeyHelper()
        listOf("a", "b", "c", "a").forEach { helper.recordRecentThreeSearchKeys(it) }
        // Recording a again moves it to the front: a, b, c gives c_b_a, then a gives a_c_b.
        assertEquals("a_c_b", helper.recentSearchKeys)
        helper.recordRecentThreeSearchKeys("d")
        assertEquals("d_a_c", helper.recentSearchKeys)
        helper.recordRecentThreeSearchKeys("")
        assertEquals("d_a_c", helper.recentSearchKeys)
        // Keys recorded in the three-key list never reach the five-key list.
        assertEquals("", helper.recentSearchKeysV2)
    }

    @Test
    fun fiveKeyHistoryIsSeparateAndJoinedWithComma() {
        val helper = SearchKeyHelper()
        listOf("1", "2", "3", "4", "5", "6").forEach { helper.recordRecentFiveSearchKeys(it) }
        // Only the five newest keys remain, newest first, so the key 1 drops out.
        assertEquals("6,5,4,3,2", helper.recentSearchKeysV2)
        helper.clear()
        assertEquals("", helper.recentSearchKeysV2)
    }
}
