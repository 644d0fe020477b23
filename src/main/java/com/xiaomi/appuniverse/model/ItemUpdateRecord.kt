/*
 * A list item whose type defaults to -102, holding one update download record and its item index.
 */
package com.xiaomi.appuniverse.model

class ItemUpdateRecord @JvmOverloads constructor(type: Int = -102, val updateRecord: UpdateDownloadRecord, val itemIndex: Int = 0) : Item(type)
