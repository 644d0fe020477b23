/*
 * Robolectric test that saves JSON chat texts through ChatHelper into its local database and reads
 * them back. The first test checks that queryChat returns only the asked user's rows, newest
 * first, and that updateChat rewrites a row without changing its id. The second test checks that
 * pruning leaves the newest hundred rows.
 */
package com.xiaomi.market.business_ui.chat

import android.app.Application
import com.xiaomi.appuniverse.util.Log
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Robolectric runs the Android database classes in the JVM, and the plain Application stops the
 * manifest's own Application class from being created.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatHelperTest {

    @Before
    fun setUp() {
        // The database helpers open their files with this context.
        Log.context = RuntimeEnvironment.getApplication()
    }

    @Test
    fun savedMessagesAreReadBackPerUserNewestFirstAndUpdatedInPlace() {
        val firstId = ChatHelper.saveChatToLocal("user1", "{\"n\": 1}")
        // The row id is found again by its millisecond save time, so the saves must not share one.
        Thread.sleep(5)
        val secondId = ChatHelper.saveChatToLocal("user1", "{\"n\": 2}")
        Thread.sleep(5)
        ChatHelper.saveChatToLocal("user2", "{\"n\": 3}")
        assertTrue(firstId > 0 && secondId > firstId)

        // Int.MAX_VALUE as the id bound lets every row through, so both of user1's rows come back
        // and user2's row does not.
        val messages = JSONArray(ChatHelper.queryChat("user1", Int.MAX_VALUE))
        assertEquals(2, messages.length())
        assertEquals(secondId, messages.getJSONObject(0).getInt("id"))
        assertEquals(2, messages.getJSONObject(0).getJSONObject("chatContent").getInt("n"))
        assertEquals(firstId, messages.getJSONObject(1).getInt("id"))
        // queryFirstChat gives the newest row's id, as a string.
        assertEquals(secondId.toString(), ChatHelper.queryFirstChat("user1"))

        assertTrue(ChatHelper.updateChat(firstId, "user1", "{\"n\": 9}"))
        // With secondId as the bound, only lower ids come back, so the one row left is the updated
        // first one, still under its old id.
        val older = JSONArray(ChatHelper.queryChat("user1", secondId))
        assertEquals(1, older.length())
        assertEquals(firstId, older.getJSONObject(0).getInt("id"))
        assertEquals(9, older.getJSONObject(0).getJSONObject("chatContent").getInt("n"))
    }

    @Test
    fun pruningKeepsTheNewestHundredMessages() {
        // Each save waits 2 ms so the 103 rows get distinct save times, and ids lists them oldest
        // first.
        val ids = (1..103).map {
            Thread.sleep(2)
            ChatHelper.saveChatToLocal("user1", "{\"n\": $it}")
        }
        // 103 rows saved and 100 kept means three are pruned: ids[0], ids[1] and ids[2].
        assertTrue(ChatHelper.clearExcessCachedData())
        // Only the three oldest go: below the fifth message, the fourth alone is left.
        val older = JSONArray(ChatHelper.queryChat("user1", ids[4]))
        assertEquals(1, older.length())
        assertEquals(ids[3], older.getJSONObject(0).getInt("id"))
    }
}
