/*
 * Keeps process-wide companion state and a fixed list of page refs. isPreConfirmPageRef is an
 * exact, case-sensitive membership test against that list, so an unlisted or differently cased ref
 * gives false.
 */
package com.xiaomi.appuniverse.util

class ExternalLaunchUtil {

    companion object {
        val externalLaunchTags: MutableList<String> = ArrayList()
        private val externalLaunchRefList: List<String>
        var isNeedMeddleFilter = false

        init {
            externalLaunchRefList = listOf(
                "kuaishoutoufang",
                "toutiaotoufang",
                "tengxuntoufang",
                "baidutoufang",
                "neitou"
            )
        }

        fun isPreConfirmPageRef(pageRef: String): Boolean {
            return externalLaunchRefList.contains(pageRef)
        }
    }
}
