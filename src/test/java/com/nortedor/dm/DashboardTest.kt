package com.nortedor.dm

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.nortedor.dm.screens.DashboardActivity
import com.nortedor.dm.service.BackgroundService
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

class DashboardTest : AppTest() {

    private fun open(vararg extras: Pair<String, String>) = start(DashboardActivity::class.java, *extras)

    @Test
    fun firstOpenRegistersTheDeviceThenSetsThePollAlarmAndStartsTheService() {
        loggedIn(token = "pushy-token")
        val activity = open()
        assertEquals(BackgroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        idleUntil { activity.isFinishing }
        assertEquals(mapOf("school_id" to "school-1", "name" to "Hall TV", "deviceid" to "pushy-token", "ip" to "192.168.1.20"),
            backend.devices.single())
        assertTrue(prefs.getBoolean("IS_TOKEN_POSTED", false))
        assertEquals("192.168.1.20", prefs.getString("IP_ADDRESS", null))
        assertPushyListening()
        assertPollAlarmSet()
    }

    @Test
    fun aNewIpIsPostedAgainButAMissingTokenIsNot() {
        loggedIn(ip = "192.168.1.9", posted = true)
        open()
        idleUntil { backend.devices.isNotEmpty() }
        assertEquals("192.168.1.20", backend.devices.single()["ip"])

        for (oldIp in listOf("192.168.1.20", "192.168.1.9")) {
            loggedIn(token = "", ip = oldIp, posted = false)
            backend.devices.clear()
            ShadowToast.reset()
            val activity = open()
            idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.token_not_available) }
            assertTrue(backend.devices.isEmpty())
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun noticeShowsAndThePollAlarmIsSetWhenThePostCannotReachTheBackend() {
        loggedIn(ip = "192.168.1.9", posted = true)
        backend.close()
        open("NOTIFICATION_TITLE" to "Assembly", "NOTIFICATION_DESCRIPTION" to "At 10")
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Failed to connect"))
        assertPollAlarmSet()
    }

    @Test
    fun textNoticeShowsTheDialogAndClosesAfterEightSeconds() {
        loggedIn(ip = "192.168.1.20", posted = true)
        val activity = open("NOTIFICATION_TITLE" to "Assembly", "NOTIFICATION_DESCRIPTION" to "At 10")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Assembly", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("At 10", dialog.findViewById<TextView>(R.id.tvDescription).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.ivPicture).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertFalse(dialog.isShowing)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun imageNoticeLoadsTheImageAfterThePlaceholderAndOkCloses() {
        loggedIn(ip = "192.168.1.20", posted = true)
        MockWebServer().use { images ->
            images.enqueue(MockResponse().setBody(Buffer().write(File("src/main/res/drawable/place_holder.png").readBytes())))
            val activity = open("NOTIFICATION_IMAGE_URL" to images.url("/notice.png").toString())
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            val picture = dialog.findViewById<ImageView>(R.id.ivPicture)
            assertEquals(R.drawable.place_holder, shadowOf(picture.drawable).createdFromResId)
            assertEquals(View.GONE, dialog.findViewById<View>(R.id.tvTitle).visibility)
            idleUntil { shadowOf(picture.drawable).createdFromResId != R.drawable.place_holder }
            assertEquals("/notice.png", images.takeRequest().path)
            dialog.findViewById<View>(R.id.btnOK).performClick()
            assertFalse(dialog.isShowing)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun nothingToShowFinishes() {
        loggedIn(ip = "192.168.1.20", posted = true)
        assertTrue(open().isFinishing)
    }

    @Test
    fun videoNoticePlaysInThePlayerAndCloseFinishes() {
        loggedIn(ip = "192.168.1.20", posted = true)
        val activity = open("NOTIFICATION_VIDEO_URL" to backend.url + "video.mp4")
        val playerView = activity.findViewById<StyledPlayerView>(R.id.playerView)
        assertNotNull(playerView.player)
        assertEquals(View.VISIBLE, playerView.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        activity.findViewById<View>(R.id.ivClose).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoNoticeKeepsItsPlayerWhenThePostAnswers() {
        loggedIn(ip = "192.168.1.9", posted = true)
        MockWebServer().use { videos ->
            videos.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
            val activity = open("NOTIFICATION_VIDEO_URL" to videos.url("/video.mp4").toString())
            idleUntil { prefs.getString("IP_ADDRESS", null) == "192.168.1.20" }
            val player = activity.findViewById<StyledPlayerView>(R.id.playerView).player!!
            assertNotEquals(Player.STATE_IDLE, player.playbackState)
            activity.findViewById<View>(R.id.ivClose).performClick()
        }
    }
}
