package com.nortedor.dm

import android.Manifest.permission
import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.preference.PreferenceManager
import androidx.core.content.edit
import com.nortedor.dm.retrofit.RetrofitClient
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import stubs.BackendStub
import stubs.TvStub
import java.net.InetAddress

/** The host's part for each test: install-time permissions, the TV's Wi-Fi IP and both stand-ins. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val prefs = app.getSharedPreferences("AUTO_VIDEO_PLAYER_PREFERENCES", Context.MODE_PRIVATE)!!
    val backend = BackendStub(listOf(BackendStub.User("tv@school.example", "secret", "tvuser", "school-1")), "admin", "tv-pass")
    val tv = TvStub("admin", "tv-pass")

    @Before
    fun host() {
        shadowOf(app).grantPermissions(permission.INTERNET, permission.WAKE_LOCK, permission.ACCESS_NETWORK_STATE,
            permission.ACCESS_WIFI_STATE, permission.RECEIVE_BOOT_COMPLETED)
        setIp("192.168.1.20")
        RetrofitClient.baseUrl = backend.url
        RetrofitClient.baseTVUrl = tv.url
    }

    @After
    fun stopStandIns() {
        backend.close()
        tv.close()
    }

    fun setIp(ip: String) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName(ip))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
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
