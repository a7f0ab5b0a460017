package com.nortedor.dm

import android.app.AlarmManager
import android.content.Intent
import com.nortedor.dm.receiver.AlarmReceiver
import com.nortedor.dm.receiver.BootCompleteReceiver
import com.nortedor.dm.service.BackgroundService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

class StatusTest : AppTest() {

    private fun poll() = AlarmReceiver().onReceive(app, Intent("ALARM_RECEIVER"))

    @Test
    fun alarmPostsTheStatusWithTheIpOnlyWhenItChanged() {
        loggedIn(token = "pushy-token", ip = "192.168.1.9")
        poll()
        idleUntil { backend.polls.isNotEmpty() }
        assertEquals(mapOf("deviceid" to "pushy-token", "ip" to "192.168.1.20", "status" to "Online", "version" to "1.1"),
            backend.polls.removeAt(0))

        loggedIn(token = "pushy-token", ip = "192.168.1.20")
        poll()
        idleUntil { backend.polls.isNotEmpty() }
        assertEquals(mapOf("deviceid" to "pushy-token", "status" to "Online", "version" to "1.1"), backend.polls.single())
    }

    @Test
    fun alarmPostsNothingWithoutATokenOrALogin() {
        loggedIn(token = "")
        poll()
        Thread.sleep(300)
        prefs.edit().clear().putString("PUSHY_ME_TOKEN", "pushy-token").commit()
        poll()
        Thread.sleep(300)
        assertEquals(emptyList<Any>(), backend.polls.toList())
    }

    @Test
    fun alarmWithTheBackendOutOfReachDoesNotCrash() {
        val crashes = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            loggedIn()
            backend.close()
            poll()
            Thread.sleep(500)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes.toList())
    }

    @Test
    fun bootStartsTheServiceWhoseAlarmPostsTheStatus() {
        loggedIn()
        BootCompleteReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = shadowOf(app).nextStartedService
        assertEquals(BackgroundService::class.java.name, started.component!!.className)
        Robolectric.buildService(BackgroundService::class.java, started).create().startCommand(0, 1)
        assertPushyListening()
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(assertPollAlarmSet())
        idleUntil { backend.polls.isNotEmpty() }
    }
}
