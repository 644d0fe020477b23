package com.xiaomi.appuniverse.common.network

import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.common.network.connection.ConnectionException
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.UserAgreement
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

/**
 * AppInfo.getFromServer sends its app/info request through a Connection (ConnectionBuilder,
 * OkHttp) to the store stand-in and DataParser reads the answer into an AppInfo.
 */
@RunWith(StoreServerTestRunner::class)
class StoreRequestTest {

    @Test
    fun connectionRequestReachesStoreAndParsesApp() {
        // Connection sends nothing before the user agreement is accepted: accept it as the app stores it
        UserAgreement.notifyUserAgree()
        val app = catalogueApp("org.sample.pocketnotes")

        val info = AppInfo.getFromServer(app.getLong("id").toString(), null)

        assertNotNull("no answer parsed from the store", info)
        assertEquals(app.getLong("id").toString(), info!!.appId)
        assertEquals(app.getString("packageName"), info.packageName)
        assertEquals(app.getString("displayName"), info.displayName)
        assertEquals(app.getInt("versionCode"), info.versionCode)
        assertEquals(app.getString("versionName"), info.versionName)
        assertEquals(app.getString("publisher"), info.developer)
        assertEquals(app.getDouble("rating"), info.rating, 0.001)
        assertEquals(app.getInt("apkSize"), info.size)
    }

    /**
     * A page's request that the store answers with an error (a video id it does not hold) fails
     * with that answer as ConnectionException, as every native page expects; a closed answer made
     * Retrofit throw IllegalStateException instead.
     */
    @Test
    fun failedAnswerReachesCallerOpen() {
        UserAgreement.notifyUserAgree()

        assertThrows(ConnectionException::class.java) {
            runBlocking { CoroutineRepository.getNativeResponse("featuredV5/hotlist", mapOf("id" to "0-0")) }
        }
    }

    /** The app's entry in the catalogue that the stand-in serves. */
    private fun catalogueApp(packageName: String): JSONObject {
        val text = javaClass.classLoader!!.getResource("com/xiaomi/appuniverse/stubs/server/catalogue.json")!!.readText()
        val apps = JSONObject(text).getJSONArray("apps")
        return (0 until apps.length()).map { apps.getJSONObject(it) }.first { it.getString("packageName") == packageName }
    }
}
