/*
 * A list item of a type the caller chooses, holding one text string.
 */
package com.xiaomi.appuniverse.model

class ItemText(type: Int, val text: String) : Item(type) {
}
