/*
 * Maps an image URL to a drawable bundled with the app. The URL is parsed, and its last path
 * segment is looked up in a fixed table of file names. A match returns the matching local
 * drawable. A parse failure, a missing segment or an unknown name all return the placeholder
 * drawable.
 */
@file:JvmName("LocalConfigKt")

package com.xiaomi.appuniverse.business_ui.useragreement

import android.net.Uri
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.Log

fun getLocalImageRes(url: String?): Int {
    var fileNameStr: String? = null
    try {
        // If parsing throws, the error is logged and the name stays null, so the placeholder is
        // returned instead of the exception reaching the caller.
        val fileUri: Uri = Uri.parse(url)
        fileNameStr = fileUri.lastPathSegment
    } catch (e: Exception) {
        Log.e("getLocalImageRes", e)
    }
    if (fileNameStr != null) {
        when (fileNameStr) {
            "07280342498854c400a98fca26cc4f9f388306c6e" -> return R.drawable.local_07280342498854c400a98fca26cc4f9f388306c6e
            "03af51d42afa84a7fbb994ed935b5c6e3a2e5e4d5" -> return R.drawable.local_03af51d42afa84a7fbb994ed935b5c6e3a2e5e4d5
            "00194c54cbc874fc23a30e1379f6b8a57ff08b6f5" -> return R.drawable.local_00194c54cbc874fc23a30e1379f6b8a57ff08b6f5
            "04404c51f50c543240bf5cfb0f0dea6c6cd1456e3" -> return R.drawable.local_04404c51f50c543240bf5cfb0f0dea6c6cd1456e3
            "034c63427698c40751d7be7aaaa7613cd4866f68b" -> return R.drawable.local_034c63427698c40751d7be7aaaa7613cd4866f68b
            "0995285698181457824363631d835ed28b201330e" -> return R.drawable.local_0995285698181457824363631d835ed28b201330e
            "04b037bf26b53441589aea15c89420f08c68a7832" -> return R.drawable.local_04b037bf26b53441589aea15c89420f08c68a7832
            "0007d5ae74e064a309ceb36e1f47038c676522f4a" -> return R.drawable.local_0007d5ae74e064a309ceb36e1f47038c676522f4a
            "0fcbd0ef3996743828afc339d486410c0a577c12d" -> return R.drawable.local_0fcbd0ef3996743828afc339d486410c0a577c12d
            "072725ca573700292b92e636ec126f51ba4429a50" -> return R.drawable.local_072725ca573700292b92e636ec126f51ba4429a50
            "0e89115360a80417101b1eaf6b93182de44434ea9" -> return R.drawable.local_0e89115360a80417101b1eaf6b93182de44434ea9
            "0bd81705a9cef4e58a135b6ff542b09ad035c306b" -> return R.drawable.local_0bd81705a9cef4e58a135b6ff542b09ad035c306b
            "0874dbb80b6fc448da27e61f9934cb8f884d8a49f" -> return R.drawable.local_0874dbb80b6fc448da27e61f9934cb8f884d8a49f
            "0ab2c7144e9824071ab3a4758f9f1818546a03c6a" -> return R.drawable.local_0ab2c7144e9824071ab3a4758f9f1818546a03c6a
            else -> return R.drawable.native_player_placeholder
        }
    } else {
        // A URL with no path, such as a bare host, has a null last segment and ends here.
        return R.drawable.native_player_placeholder
    }
}
