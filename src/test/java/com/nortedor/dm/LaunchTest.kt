package com.nortedor.dm

import android.content.Intent
import android.os.Looper
import com.nortedor.dm.receiver.PushReceiver
import com.nortedor.dm.screens.DashboardActivity
import com.nortedor.dm.screens.LoginActivity
import com.nortedor.dm.screens.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class LaunchTest : AppTest() {

    private fun launch(): Intent? {
        val intent = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)
        Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull(shadowOf(app).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun opensLoginAfterOneSecondWhenNotLoggedIn() {
        assertEquals(LoginActivity::class.java.name, launch()!!.component!!.className)
    }

    @Test
    fun opensDashboardWhenLoggedIn() {
        loggedIn()
        assertEquals(DashboardActivity::class.java.name, launch()!!.component!!.className)
    }

    @Test
    fun pushOpensTheLaunchIntentWhoseNoticeReachesTheDashboard() {
        loggedIn()
        val push = Intent("pushy.me").putExtra("title", "Assembly").putExtra("description", "At 10")
            .putExtra("image_url", "http://127.0.0.1/a.png").putExtra("video_url", "").putExtra("command", "")
            .putExtra("apk_url", "http://127.0.0.1/u.apk")
        PushReceiver().onReceive(app, push)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(SplashScreenActivity::class.java.name, opened.component!!.className)
        assertEquals(true, opened.getBooleanExtra("IS_FROM_NOTIFICATION", false))
        assertEquals("http://127.0.0.1/u.apk", opened.getStringExtra("apk_url"))

        Robolectric.buildActivity(SplashScreenActivity::class.java, opened).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val dashboard = shadowOf(app).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, dashboard.component!!.className)
        assertEquals("Assembly", dashboard.getStringExtra("NOTIFICATION_TITLE"))
        assertEquals("At 10", dashboard.getStringExtra("NOTIFICATION_DESCRIPTION"))
        assertEquals("http://127.0.0.1/a.png", dashboard.getStringExtra("NOTIFICATION_IMAGE_URL"))
    }
}
