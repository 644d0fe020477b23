/*
 * A contract exposing read-only card id, position, tag id, title and recType values.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

interface NativeDataCallbackForOneTrack {

    val cardId: Long

    val cardPosition: Int

    val tagId: String

    val cardTitle: String

    val recType: String

}
