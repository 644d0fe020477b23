/*
 * Keeps a per-user chat history in the local CHAT table, storing each message's JSON text as a
 * ChatMessage row. saveChatToLocal inserts a row and returns its auto-increment id, which
 * updateChat later uses to overwrite that row. queryChat pages backwards through one user's rows
 * ten at a time below a given id, and queryFirstChat returns that user's highest id.
 * clearExcessCachedData trims the table to its newest rows, counting all users together. Every
 * database call here is synchronous and bypasses the cache.
 */
package com.xiaomi.market.business_ui.chat

import com.litesuits.orm.db.assit.QueryBuilder
import com.litesuits.orm.db.assit.WhereBuilder
import com.xiaomi.appuniverse.common.db.Db
import com.xiaomi.appuniverse.util.Log

object ChatHelper {
    private const val TAG = "ChatHelper"
    /**
     * Row count kept by clearExcessCachedData, applied to the whole table rather than per user.
     */
    private const val MAX_SAVE_COUNT = 100
    /**
     * Returned as an Int by saveChatToLocal and as the string "-1" by queryFirstChat when no row
     * is found or saving fails.
     */
    private const val INVALID = -1
    /**
     * Both limits are passed to QueryBuilder.limit as text; INTERVAL is the page size of
     * queryChat.
     */
    private const val INTERVAL = "10"
    private const val FIRST_DATA = "1"


    /**
     * 保存消息
     * @param userId 用户uid
     * @param jsonData 当前消息云端返回的的数据
     * @return 本地保存成功后返回本地数据库ID便于以后更新，失败返回-1
     */
    fun saveChatToLocal(userId: String, jsonData: String): Int {
        try {
            val chatMessage = ChatMessage(userId, jsonData)
            // The new row's id is read back by matching the millisecond saveDate stamped in the
            // ChatMessage constructor; the newest matching row is taken.
            if (Db.CHAT.saveSyncNoCache(chatMessage)) {
                //获取当前插入的消息的id
                val queryBuilder: QueryBuilder<ChatMessage> = QueryBuilder<ChatMessage>(ChatMessage::class.java)
                    .columns(arrayOf("_id")).whereEquals(ChatMessage.COL_SAVE_DATE, chatMessage.saveDate)
                    .appendOrderDescBy("_id");
                // Only _id is loaded; if two saves share one millisecond, the descending order
                // makes list[0] the later row.
                var list: MutableList<ChatMessage> = Db.CHAT.queryBySpecifyConditionNoCache(queryBuilder)
                if (list.size > 0) {
                    var id = list[0].getId()
                    Log.i(TAG, "saveChatToLocal id:" + id + " userId:" + userId + " jsonData:" + jsonData)
                    return id
                }
            }
        } catch (e: Exception) {
            // Any exception from building, inserting or querying is logged and falls through to
            // INVALID.
            Log.e(TAG, e)
        }
        return INVALID
    }

    /**
     * 更新本地保存的消息数据
     * @param id 需要更新的消息id
     * @param userId 用户uid
     * @param jsonData 更新的消息内容
     * @return true 更新成功  false更新失败
     */
    fun updateChat(id: Int, userId: String, jsonData: String): Boolean {
        Log.i(TAG, "updateChat id:" + id + " userId:" + userId + " jsonData:" + jsonData)
        // A fresh ChatMessage resets saveDate to now; setting the id makes the update hit the
        // existing row.
        val chatMessage = ChatMessage(userId, jsonData)
        chatMessage.chatContent=jsonData
        chatMessage.setId(id)
        return Db.CHAT.updateSyncNoCache(chatMessage)
    }

    /**
     * 查询本地保存的消息数据
     * @param userId 用户uid
     * @param startId 需要开始查询消息的id
     * @return 消息列表的json结构数据
     */
    fun queryChat(userId: String, startId: Int): String {
        var list: MutableList<ChatMessage>
        // Rows of this user with _id strictly below startId, newest first, at most 10. For
        // example, with ids 1..60 and startId 50, the result is ids 49 down to 40.
        var queryBuilder:QueryBuilder<ChatMessage> = QueryBuilder<ChatMessage>(ChatMessage::class.java)
            .whereEquals(ChatMessage.COL_USER_ID, userId)
            .whereAppendAnd()
            .whereLessThan("_id", startId)
            .limit(INTERVAL)
            .appendOrderDescBy("_id")
        list = Db.CHAT.queryBySpecifyConditionNoCache(queryBuilder)
        Log.i(TAG, "queryChat userId:" + userId + " startId:" + startId + " result:" + list)
        // The list's toString wraps each row's JSON-like text in brackets, joined by ", ", so an
        // empty result gives "[]".
        return list.toString()
    }

    /**
     * 查询本地保存的消息数据第一条数据
     * @param userId 用户uid
     * @return 消息的id
     */
    fun queryFirstChat(userId: String): String {
        var list: MutableList<ChatMessage>
        // The descending order with a limit of 1 yields the highest id, meaning the user's most
        // recently saved row.
        var queryBuilder:QueryBuilder<ChatMessage> = QueryBuilder<ChatMessage>(ChatMessage::class.java)
            .whereEquals(ChatMessage.COL_USER_ID, userId)
            .limit(FIRST_DATA)
            .appendOrderDescBy("_id")
        list = Db.CHAT.queryBySpecifyConditionNoCache(queryBuilder)
        if (list.size > 0) {
            return list[0].getId().toString()
        }
        return INVALID.toString()
    }

    /**
     * 清除多余的本地缓存数据，消息数据的时长时间跨度为哪天到哪天取决于保存的条数
     * @return true 删除成功  false删除失败或无需删除
     */
    fun clearExcessCachedData(): Boolean {
        // Ascending order puts the newest ids at the end of the list; only _id is read.
        var queryBuilder:QueryBuilder<ChatMessage> = QueryBuilder<ChatMessage>(ChatMessage::class.java)
            .columns(arrayOf("_id"))
            .appendOrderAscBy("_id");
        var list: MutableList<ChatMessage> = Db.CHAT.queryBySpecifyConditionNoCache(queryBuilder)
        var size = list.size
        // For example, with 130 rows the kept boundary is list[30], and deleting smaller ids
        // leaves exactly 100 rows.
        if (size > MAX_SAVE_COUNT) {
            // The id of the oldest row kept: everything older goes, MAX_SAVE_COUNT rows stay.
            var id = list[size - MAX_SAVE_COUNT].getId()
            var chatMessageWhereBuilder: WhereBuilder<ChatMessage> = WhereBuilder<ChatMessage>(ChatMessage::class.java)
                .lessThan("_id", id)
            return Db.CHAT.deleteBySpecifyConditionNoCache(chatMessageWhereBuilder).get()
        }
        // With 100 rows or fewer, nothing is deleted.
        return false;
    }
}
