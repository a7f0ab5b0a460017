package com.nortedor.dm

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import androidx.core.content.edit
import com.nortedor.dm.receiver.AlarmReceiver
import com.nortedor.dm.retrofit.RetrofitClient
import me.pushy.sdk.services.PushyJobService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import stubs.BackendStub
import stubs.Host
import stubs.TvStub

/** Each test runs on the host with both stand-ins, RetrofitClient pointed at them; alarms fire when a test fires them. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val prefs = app.getSharedPreferences("AUTO_VIDEO_PLAYER_PREFERENCES", Context.MODE_PRIVATE)!!
    val backend = BackendStub(listOf(BackendStub.User("tv@school.example", "secret", "tvuser", "school-1")), "admin", "tv-pass")
    val tv = TvStub("admin", "tv-pass")

    @Before
    fun host() {
        Host.install(app, "192.168.1.20")
        ShadowAlarmManager.setAutoSchedule(false)
        RetrofitClient.baseUrl = backend.url
        RetrofitClient.baseTVUrl = tv.url
    }

    @After
    fun stopStandIns() {
        backend.close()
        tv.close()
    }

    /** Starts the activity with the given string extras, as an intent from the app would. */
    fun <T : Activity> start(type: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(app, type)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** A TV logged in and already registered with Pushy, its token stored. */
    fun loggedIn(token: String = "pushy-token", ip: String = "", posted: Boolean = false) {
        @Suppress("DEPRECATION")
        PreferenceManager.getDefaultSharedPreferences(app).edit { putString("pushyToken", token); putString("pushyAuthKey", "key") }
        prefs.edit {
            putBoolean("IS_LOGGED_IN", true); putString("SCHOOL_ID", "school-1"); putString("DEVICE_NAME", "Hall TV")
            putString("PUSHY_ME_TOKEN", token); putString("IP_ADDRESS", ip); putBoolean("IS_TOKEN_POSTED", posted)
        }
    }

    /** The repeating status poll: every 2 s to AlarmReceiver with "ALARM_RECEIVER". */
    fun assertPollAlarmSet(): ShadowAlarmManager.ScheduledAlarm {
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(2000L, alarm.interval)
        assertEquals(AlarmReceiver::class.java.name, intent.component!!.className)
        assertEquals("ALARM_RECEIVER", intent.action)
        return alarm
    }

    /** Pushy listens for pushes through its job. */
    fun assertPushyListening() {
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(PushyJobService::class.java.name, job.service.className)
    }

    /** Runs the main looper until the condition holds, as answers come in from the stand-ins. */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
