/*
 * Maps album types to tags and finds sub-category positions in a stored list.
 */
package com.xiaomi.appuniverse.business_ui.main.homeV2

import java.util.ArrayList

object VideoSetHelper {
    private var subCategoryList : ArrayList<String> = ArrayList()

    fun getContentType(albumType: Int?): String? {
        return when (albumType) {
            VideoSetDialogFragment.SINGLE_COLLECTION ->
                    "single_game_collection"

            VideoSetDialogFragment.NEW_GAME_COLLECTION ->
                "new_game_collection"
            else -> ""
        }
    }

    fun getSubCategoryIndex(subCategory: String?): Int {
        for (i in 0 until subCategoryList.size) {
            if(subCategoryList[i] == subCategory){
                return i
            }
        }
        // No match, or a null sub-category, gives 0, the same as the first entry.
        return 0
    }

    fun saveOrUpdateSubCategoryList(list : ArrayList<String>){
        subCategoryList.clear()
        // Clears the old list, then keeps the caller's own list rather than a copy.
        subCategoryList = list
    }
}
