package com.xiaomi.appuniverse

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.xiaomi.appuniverse.receiver.HomeKeyReceiver
import com.xiaomi.xmsf.account.Constants
import com.xiaomi.xmsf.account.LoginManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

const val STORE_PACKAGE = "com.xiaomi.appuniverse"

/** What the home screen sends when the user taps the store's icon. */
fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    .setClassName(STORE_PACKAGE, "$STORE_PACKAGE.business_ui.main.MarketTabActivity")

/**
 * Sends the link to JoinActivity, as another app (or, with callingPackage, the named one) would,
 * and starts each page of this app that it hands on to, until [shown] holds for a page or a page
 * starts nothing more; returns that page.
 */
fun openLink(link: String, callingPackage: String? = null, shown: (Activity) -> Boolean): Activity {
    var intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(STORE_PACKAGE, "$STORE_PACKAGE.ui.JoinActivity")
    var caller = callingPackage
    while (true) {
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        caller?.let { shadowOf(controller.get()).setCallingPackage(it) }
        caller = null
        val activity = controller.setup().get()
        val next = waitFor { if (shown(activity)) Intent() else shadowOf(activity).nextStartedActivity }
        if (next?.component?.packageName != STORE_PACKAGE) return activity
        intent = next
    }
}

/**
 * Runs the main looper in short steps while the app's threads and the store stand-in answer in
 * real time (the looper's clock runs at a fifth of real time, so a page's network timeout does
 * not fire before a local answer), until [condition] gives a value or [seconds] pass.
 */
fun <T> waitFor(seconds: Int = 20, condition: () -> T?): T? {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()?.let { return it }
        Thread.sleep(100)
    }
    return null
}

/** As [waitFor], failing the test when [condition] never holds. */
fun waitUntil(condition: () -> Boolean) {
    if (waitFor { condition().takeIf { it } } == null) throw AssertionError("the condition never held")
}

/** Runs the main looper for [steps] fifths of a second while the app's threads go on. */
fun settle(steps: Int = 10) {
    repeat(steps) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(50)
    }
}

/**
 * Signs [user] in as the phone's account settings do: a `com.xiaomi` account and its token in the
 * account service, then the change broadcast that the app listens for.
 */
fun signIn(user: String = "20250101") {
    val context = RuntimeEnvironment.getApplication()
    // the app's start-up, 1 s in, has LoginManager.init() read the account again, clearing the
    // sign-in meanwhile, and then registers the home key receiver: unless that is over, signing
    // in waits for that read too
    val startedUp = { shadowOf(context).registeredReceivers.any { it.broadcastReceiver === HomeKeyReceiver.getInstance() } }
    val startedUpBefore = startedUp()
    // LoginManager is made once per JVM, on the first test's application and account service: a
    // later test of the class gets one on its own, as the app's new process would
    LoginManager::class.java.getDeclaredField("sLoginManager").apply { isAccessible = true }
        .set(null, LoginManager::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
    LoginManager.initReceiver()
    // the phone holds one Xiaomi account: another one's sign-in takes its place
    AccountManager.get(context).getAccountsByType("com.xiaomi").forEach { AccountManager.get(context).removeAccountExplicitly(it) }
    val account = Account(user, "com.xiaomi")
    shadowOf(AccountManager.get(context)).addAccount(account)
    AccountManager.get(context).setUserData(account, "encrypted_user_id", "c$user")
    AccountManager.get(context).setAuthToken(account, Constants.DEFAULT_SERVICE_ID, "token-$user,security-$user")
    val changed = Intent("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED").putExtra("extra_update_type", 2).putExtra("extra_account", account)
    context.sendBroadcast(changed)
    val inited = LoginManager::class.java.getDeclaredField("mIsAccountInited").apply { isAccessible = true }
    waitUntil {
        LoginManager.getManager().isUserLogin &&
            (startedUpBefore || startedUp() && (inited.get(LoginManager.getManager()) as AtomicBoolean).get())
    }
}
