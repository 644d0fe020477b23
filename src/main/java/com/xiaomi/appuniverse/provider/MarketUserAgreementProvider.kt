/*
 * Returns one row with a single string column telling whether UserAgreement currently allows
 * network access; the URI and all query arguments are ignored, and writes do nothing.
 */
package com.xiaomi.appuniverse.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import com.xiaomi.appuniverse.util.UserAgreement

class MarketUserAgreementProvider: ContentProvider() {
    companion object {
        const val COLUMN_USER_AGREEMENT = "column_user_agreement"
    }

    override fun onCreate(): Boolean = false

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        // The flag is read again on every query and stored as the text "true" or "false", not as a
        // number, so readers must compare strings.
        return MatrixCursor(arrayOf(COLUMN_USER_AGREEMENT)).apply {
            newRow().add(
                COLUMN_USER_AGREEMENT,
                UserAgreement.allowConnectNetwork().toString()
            )
        }
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}
