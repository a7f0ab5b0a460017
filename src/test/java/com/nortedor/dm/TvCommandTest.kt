package com.nortedor.dm

import android.widget.Button
import android.widget.TextView
import com.nortedor.dm.retrofit.RetrofitClient
import com.nortedor.dm.screens.DemoActivity
import com.nortedor.dm.screens.SplashScreenActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.TvStub

class TvCommandTest : AppTest() {

    private fun command(name: String, expectedToast: String) {
        start(SplashScreenActivity::class.java, "NOTIFICATION_COMMAND" to name)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
    }

    @Test
    fun commandRunsOnTheTvAfterPostingANewIp() {
        loggedIn(ip = "192.168.1.9")
        command("Sleep", "Command executed successfully")
        assertEquals("Sleeping", tv.state)
        assertEquals("192.168.1.20", backend.devices.single()["ip"])

        loggedIn(ip = "192.168.1.20")
        command("WakeUp", "Command executed successfully")
        assertEquals("On", tv.state)
    }

    @Test
    fun eachBrokenStepStopsTheChainWithItsToast() {
        loggedIn(ip = "192.168.1.20")
        command("PowerOff", "Device credentials not found")

        loggedIn(ip = "192.168.1.9")
        TvStub("admin", "another-pass").use {
            RetrofitClient.baseTVUrl = it.url
            command("PowerOff", "Unauthorized")
        }
        MockWebServer().use { tv ->
            RetrofitClient.baseTVUrl = tv.url("/").toString()
            tv.enqueue(MockResponse().setBody("{}"))
            command("Restart", "Cookie not found")
            tv.enqueue(MockResponse().setBody("{}").addHeader("Set-Cookie", "SessionID=abc; path=/"))
            tv.enqueue(MockResponse().setBody("{\"success\":1}"))
            command("Restart", "acCSRF Token not found")
        }
        assertEquals("On", tv.state)
    }

    @Test
    fun demoCheckWritesEachRequestAndResponse() {
        TvStub("admin", "<TV_ADMIN_PASSWORD>").use {
            RetrofitClient.baseTVUrl = it.url
            val activity = start(DemoActivity::class.java)
            activity.findViewById<Button>(R.id.btnCheckStatic).performClick()
            val log = activity.findViewById<TextView>(R.id.tvReqRes)
            idleUntil { it.state == "Sleeping" && log.text.contains("ActionID=WEB_StartTermSleepAPI") }
            assertTrue(log.text.contains("ActionID=WEB_RequestSessionIDAPI"))
            assertTrue(log.text.contains("acCSRFToken"))

            prefs.edit().putString("IP_ADDRESS", "127.0.0.2").commit()
            activity.findViewById<Button>(R.id.btnCheck).performClick()
            idleUntil { log.text.contains("Error:") }
            assertTrue(log.text.contains("http://127.0.0.2:"))
        }
    }
}
