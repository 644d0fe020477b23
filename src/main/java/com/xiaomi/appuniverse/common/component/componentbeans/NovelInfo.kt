/*
 * A Parcelable novel record with optional text fields. A link counts as valid only when it is
 * neither null nor empty.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcelable
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize

@JsonClass(generateAdapter = false)
@Parcelize
data class NovelInfo(
    var title: String? = null, var author: String? = null,
    var desc: String? = null, var banner: String? = null, var link: String? = null,
) : Parcelable{

    fun isLinkValid() = !link.isNullOrEmpty()
}
