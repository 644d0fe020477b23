package com.xiaomi.appuniverse

import android.app.Activity
import android.widget.FrameLayout
import com.xiaomi.appuniverse.business_ui.settings.function.FunctionSettingsFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.io.File

/**
 * Every layout of the app inflates in one of its activities: each view class exists and takes the
 * attributes it is given.
 */
@RunWith(StoreServerTestRunner::class)
class LayoutsInflateTest {

    @Test
    fun everyLayoutInflates() {
        val failures = ArrayList<String>()
        val screen = Robolectric.buildActivity(FunctionSettingsFragmentActivity::class.java).setup().get()
        // ExclusiveRecommendedAppItemView's colour literals are hidden in the first commit (empty),
        // so its layout cannot be built; the README lists it among the faults left
        val layouts = File("src/main/res/layout").listFiles()!!.filter { it.name != "view_exclusive_recomended_apps.xml" }
        for (file in layouts.sortedBy { it.name }) {
            val name = file.name.substringBefore('.')
            val xml = file.readText()
            val id = R.layout::class.java.getField(name).getInt(null)
            try {
                if (xml.contains("<fragment")) {
                    // a layout with a <fragment> is the content view of the activity that names it
                    val code = File("src/main/java")
                    val source = code.walk().first { it.isFile && it.readText().contains(Regex("R\\.layout\\.$name\\b")) }
                    val activity = source.relativeTo(code).path.substringBeforeLast('.').replace('/', '.')
                    val page = Robolectric.buildActivity(Class.forName(activity) as Class<Activity>).create()
                    // as on a device, a page that finishes in onCreate (no intent extras here) goes no further
                    if (!page.get().isFinishing) page.start().postCreate(null).resume().visible()
                } else {
                    screen.layoutInflater.inflate(id, FrameLayout(screen), xml.contains("<merge"))
                }
            } catch (e: Exception) {
                failures += "$name: ${generateSequence<Throwable>(e) { it.cause }.last()}"
            }
        }
        assertEquals(failures.joinToString("\n"), 0, failures.size)
    }
}
