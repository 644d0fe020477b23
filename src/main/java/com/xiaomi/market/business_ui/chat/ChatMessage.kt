/*
 * Maps one row of the chat_message table used by ChatHelper, holding the owner id, the message
 * JSON text and the save time; the numeric id comes from AutoIncrementDatabaseModel.
 */
package com.xiaomi.market.business_ui.chat

import com.xiaomi.appuniverse.model.AutoIncrementDatabaseModel

import com.litesuits.orm.db.annotation.Column
import com.litesuits.orm.db.annotation.Table

@Table("chat_message")
class ChatMessage : AutoIncrementDatabaseModel {
    companion object {
        const val COL_USER_ID = "userId"
        const val COL_CHAT_CONTENT = "chatContent"
        const val COL_SAVE_DATE = "saveDate"
    }

    @Column(ChatMessage.COL_USER_ID)
    var userId: String? = null

    @Column(ChatMessage.COL_CHAT_CONTENT)
    var chatContent: String? = null

    @Column(ChatMessage.COL_SAVE_DATE)
    var saveDate: Long = 0

    constructor()

    constructor(userId: String, chatContent: String) : this() {
        this.userId = userId
        this.chatContent = chatContent
        // The current millisecond; ChatHelper matches on it to find the id of a just-inserted row.
        this.saveDate = System.currentTimeMillis()
    }

    fun getId(): Int {
        return id
    }

    fun setId(id: Int) {
        this.id = id
    }

    override fun toString(): String {
        // chatContent is inserted unquoted, so the output parses as JSON only if the content is
        // itself JSON; userId is quoted without escaping.
        return "{\"id\": $id, \"userId\": \"$userId\", \"saveDate\": $saveDate, \"chatContent\": $chatContent}"
    }
}
