package com.xiaomi.appuniverse.business_core.push

import android.content.Intent
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.SystemRuns
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.mipush.sdk.MiPushMessage
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipFile

/**
 * Remote diagnostics: a log-upload push sends the store's zipped logs to the upload URL it
 * names, and a log retrieval through the log SDK has the SDK upload them to its upload host.
 */
@RunWith(StoreServerTestRunner::class)
class LogUploadTest {

    private val app = RuntimeEnvironment.getApplication()
    private val system = SystemRuns()
    private val uploads = File("target/store-uploads")

    @Test
    fun logUploadPushesSendZippedLogsToUploadHost() {
        UserAgreement.notifyUserAgree()
        val named = File(uploads, "push-${System.nanoTime()}.zip")
        val bySdk = File(uploads, "bugreport_market_log.zip")
        bySdk.delete()

        push(JSONObject().put("type", "uploadLog").put("msgContent", System.getProperty("appuniverse.store.base") + "/logs/" + named.name))
        push(JSONObject().put("type", "uploadLogBySdk").put("msgContent", JSONObject().put("retrievalId", "r1").toString()))
        system.waitFor { named.isFile && bySdk.isFile }
        for (zip in listOf(named, bySdk)) {
            val entries = ZipFile(zip).use { file -> file.entries().toList().map { it.name } }
            assertTrue(entries.toString(), entries.any { it.endsWith("base_params.log") } && entries.any { it.endsWith("persist_log1.log") })
        }
    }

    /** A pass-through message as the push service delivers it to the app's push receiver. */
    private fun push(extras: JSONObject) {
        val message = MiPushMessage().apply {
            messageId = "log-" + extras.getString("type")
            passThrough = 1
            content = JSONObject().put("jsonContent", extras.toString()).toString()
        }
        app.sendBroadcast(Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.packageName).putExtra("key_message", message))
    }
}
