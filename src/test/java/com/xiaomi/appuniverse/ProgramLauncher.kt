package com.xiaomi.appuniverse

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The launcher's part, for `build/start.sh`: sends MAIN/LAUNCHER to MarketTabActivity, or a link
 * given as -Dstart.uri to JoinActivity, follows the activities they start, runs the main looper
 * until the screen settles, prints the texts on screen and writes target/screen.png. With
 * -Dstart.agree=true the user taps "Agree" on the consent dialog of each page that shows it.
 */
@RunWith(StoreServerTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgramLauncher {

    @Test
    fun start() {
        val uri = System.getProperty("start.uri").orEmpty()
        val agree = System.getProperty("start.agree").toBoolean()
        var intent = if (uri.isEmpty()) {
            launcherIntent()
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName(APP_PACKAGE, "$APP_PACKAGE.ui.JoinActivity")
        }
        var activity: Activity
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            settle()
            if (agree) {
                // the user taps "Agree" on the consent dialog
                ShadowDialog.getShownDialogs().filter { it.isShowing }
                    .firstNotNullOfOrNull { it.findViewById<View>(R.id.tv_positive) }?.performClick()
                settle()
            }
            // a router such as JoinActivity hands the intent on to the page it names
            intent = shadowOf(activity).nextStartedActivity ?: break
        }
        val window = activity.window.decorView
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }
        (listOf(window) + dialogs.map(Dialog::getWindow).mapNotNull { it?.decorView }).flatMap(::visibleTexts).forEach { println("screen: $it") }
        writeScreen(window, dialogs)
    }

    private fun settle() {
        // the app's threads and the store server run in real time beside the looper's clock
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(100)
        }
    }

    private fun writeScreen(window: View, dialogs: List<Dialog>) {
        val bitmap = Bitmap.createBitmap(window.width.coerceAtLeast(1), window.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        window.draw(canvas)
        for (dialog in dialogs) {
            val decor = dialog.window?.decorView ?: continue
            canvas.drawColor(0x66000000)
            canvas.save()
            canvas.translate((bitmap.width - decor.width) / 2f, (bitmap.height - decor.height) / 2f)
            decor.draw(canvas)
            canvas.restore()
        }
        val file = File("target/screen.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to ${file.absolutePath}")
    }

    private companion object {
        const val APP_PACKAGE = "com.xiaomi.appuniverse"
    }
}
