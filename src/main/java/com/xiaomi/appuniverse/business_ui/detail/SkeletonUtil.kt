/*
 * Static factories for placeholder content shown while detail data loads. Two methods return
 * fresh, empty skeleton review components. The third builds a JSON component of type
 * skeletonHorAppsApplication whose data.list holds placeholder app items.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonCommentComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonRatingsAndReviewsComponent

import org.json.JSONArray
import org.json.JSONObject

class SkeletonUtil private constructor() {
    companion object {
        fun createSkeletonRatingsAndReviewsComponent(): SkeletonRatingsAndReviewsComponent {
            return SkeletonRatingsAndReviewsComponent()
        }

        fun createSkeletonCommentComponent(): SkeletonCommentComponent {
            return SkeletonCommentComponent()
        }

        fun getHroSkeletonJson(): JSONObject {
            val json = JSONObject()
            val itemArray = JSONArray()
            // The inclusive range 1..5 adds five entries. Each one is parsed from the literal on
            // its own pass, so every list element is a separate JSONObject.
            for (i in 1..5) {
                itemArray.put(JSONObject("""{"itemType":"app","refPosition":0}"""))
            }
            val data = JSONObject().apply {
                put("list", itemArray)
            }
            json.apply {
                put("data", data)
                put("type", "skeletonHorAppsApplication")
            }
            return json
        }
    }
}
