/*
 * Robolectric tests that drive the favourites entry in an app detail page's top-bar menu, signed
 * in, and check the answer it gives. pickInMenu opens the detail page, opens its popup menu,
 * clicks the item whose label matches and waits until a toast or a dialog shows the expected
 * answer. names keeps only the two app names from a page's visible texts, in screen order, so the
 * favourites list can be compared as an ordered list.
 */
package com.xiaomi.appuniverse.ui

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ListView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.openLink
import com.xiaomi.appuniverse.signIn
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.views
import com.xiaomi.appuniverse.visibleTexts
import com.xiaomi.appuniverse.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Signed in, the detail page's menu adds apps to the favourites that market://favorites lists, and removes them;
 * it offers what the signed-in account has stored.
 */
@RunWith(StoreServerTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class FavoritesTest {

    @Test
    fun detailMenuAddsAndRemovesFavorites() {
        UserAgreement.notifyUserAgree()
        signIn()
        pickInMenu("org.sample.pocketnotes", "Favorites", "Added to favorites")
        pickInMenu("org.sample.quicktorch", "Favorites", "Added to favorites")
        // Notes was added first and Torch second, so the expected order means the list shows the
        // newest favourite at the top.
        val both = openLink("market://favorites") { names(it) == listOf("Quick Torch", "Pocket Notes") }
        assertEquals(listOf("Quick Torch", "Pocket Notes"), names(both))
        assertTrue("Refresh" !in visibleTexts(both.window.decorView))

        // After Pocket Notes is removed, the list must hold Quick Torch alone.
        pickInMenu("org.sample.pocketnotes", "Remove", "Removed from favorites")
        val one = openLink("market://favorites") { names(it) == listOf("Quick Torch") }
        assertEquals(listOf("Quick Torch"), names(one))
    }

    @Test
    fun detailMenuShowsTheSignedInAccountsState() {
        UserAgreement.notifyUserAgree()
        signIn("alice")
        pickInMenu("org.sample.quicktorch", "Favorites", "Added to favorites")
        // Bob still gets "Added" after Alice added the same app, so each account keeps its own
        // favourites.
        signIn("bob")
        pickInMenu("org.sample.quicktorch", "Favorites", "Added to favorites")
        signIn("alice")
        // The menu offers Remove only if Alice's earlier add survived the switch to Bob.
        pickInMenu("org.sample.quicktorch", "Remove", "Removed from favorites")
    }

    @Test
    fun detailMenuAsksToActivateTheOnlyAccountLeftUnactivated() {
        UserAgreement.notifyUserAgree()
        signIn()
        // the account is removed in the phone's settings; an unactivated one is all it holds
        val app = RuntimeEnvironment.getApplication()
        val accounts = AccountManager.get(app)
        // single() fails the test unless signing in left exactly one account of this type.
        val account = accounts.getAccountsByType("com.xiaomi").single()
        accounts.removeAccountExplicitly(account)
        shadowOf(accounts).addAccount(Account("20250102", "com.xiaomi.unactivated"))
        // The broadcast carries the removed account, so the running app learns of the change.
        app.sendBroadcast(Intent("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED").putExtra("extra_update_type", 1).putExtra("extra_account", account))
        pickInMenu("org.sample.quicktorch", "Favorites", "Activate your account to add favorites")
    }

    private fun names(page: Activity) = visibleTexts(page.window.decorView).filter { it == "Quick Torch" || it == "Pocket Notes" }

    /** Opens the app's detail page, picks item in its top bar's menu and waits for the answer, a toast or a dialog. */
    private fun pickInMenu(packageName: String, item: String, answer: String) {
        val page = openLink("market://details?id=$packageName") { it.findViewById<View>(R.id.top_bar_menu_layout)?.isShown == true }
        page.findViewById<View>(R.id.top_bar_menu_layout).performClick()
        val menu = views(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView).filterIsInstance<ListView>().first()
        // An item missing from the menu, such as Remove for an app that is not a favourite, makes
        // first() throw and fails the test.
        val index = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == item }
        // an earlier pick's toast must not pass for this one's answer
        ShadowToast.reset()
        menu.performItemClick(menu.adapter.getView(index, null, menu), index, 0)
        // The answer may come as a toast or as text in the latest dialog, so either one ends the
        // wait.
        waitUntil { ShadowToast.getTextOfLatestToast() == answer || ShadowDialog.getLatestDialog()?.window?.decorView?.let { answer in visibleTexts(it) } == true }
    }
}
