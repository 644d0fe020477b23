package com.xiaomi.appuniverse.common.network

import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.UserAgreement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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

    /** The app's entry in the catalogue that the stand-in serves. */
    private fun catalogueApp(packageName: String): JSONObject {
        val text = javaClass.classLoader!!.getResource("com/xiaomi/appuniverse/stubs/server/catalogue.json")!!.readText()
        val apps = JSONObject(text).getJSONArray("apps")
        return (0 until apps.length()).map { apps.getJSONObject(it) }.first { it.getString("packageName") == packageName }
    }
}
