package com.xiaomi.appuniverse

import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.net.JarURLConnection

/**
 * ARouter finds its generated route tables by reading the dex files of the installed apk; on the
 * host they are classes on the class path, and this lists them the same way.
 */
@Implements(className = "com.alibaba.android.arouter.utils.ClassUtils")
class ShadowARouterClassUtils {
    companion object {
        @JvmStatic
        @Implementation
        fun getFileNameByPackageName(context: Context, packageName: String): Set<String> {
            val path = packageName.replace('.', '/')
            val names = HashSet<String>()
            for (url in ShadowARouterClassUtils::class.java.classLoader!!.getResources(path)) {
                val entries = when (url.protocol) {
                    "file" -> File(url.toURI()).list()?.map { "$path/$it" }.orEmpty()
                    "jar" -> (url.openConnection() as JarURLConnection).jarFile.entries().toList().map { it.name }
                    else -> emptyList()
                }
                entries.filter { it.startsWith("$path/") && it.endsWith(".class") && it.indexOf('/', path.length + 1) < 0 }
                    .mapTo(names) { it.removeSuffix(".class").replace('/', '.') }
            }
            return names
        }
    }
}
