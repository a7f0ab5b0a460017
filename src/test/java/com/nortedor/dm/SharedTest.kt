package com.nortedor.dm

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.Observer
import com.nortedor.dm.retrofit.RetrofitClient
import com.nortedor.dm.shared.Constants
import com.nortedor.dm.shared.network.NetworkStatus
import com.nortedor.dm.shared.network.NetworkStatusHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.Host
import java.net.NetworkInterface
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.SimpleTimeZone
import java.util.TimeZone

class SharedTest : AppTest() {

    @Test
    fun networkStatusFollowsNetworksWithInternetAndUnregistersWhenInactive() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val helper = NetworkStatusHelper(app)
        val seen = mutableListOf<NetworkStatus>()
        val observer = Observer<NetworkStatus> { seen.add(it) }
        helper.observeForever(observer)
        val callback = connectivity.networkCallbacks.single()

        val withInternet = ShadowNetwork.newInstance(7)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        connectivity.setNetworkCapabilities(withInternet, capabilities)
        val withoutInternet = ShadowNetwork.newInstance(8)
        connectivity.setNetworkCapabilities(withoutInternet, ShadowNetworkCapabilities.newInstance())
        val alsoWithInternet = ShadowNetwork.newInstance(9)
        connectivity.setNetworkCapabilities(alsoWithInternet, capabilities)
        listOf({ callback.onAvailable(withoutInternet) }, { callback.onAvailable(withInternet) }, { callback.onAvailable(alsoWithInternet) },
            { callback.onLost(withInternet) }, { callback.onLost(alsoWithInternet) }).forEach {
            it()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(NetworkStatus.Available, NetworkStatus.Available, NetworkStatus.Available, NetworkStatus.Unavailable), seen)

        helper.removeObserver(observer)
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun dateAndTwentyFourHourTime() {
        assertTrue(Constants.getDate().matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        val zone = TimeZone.getDefault()
        try {
            // A zone where it is 3 PM now.
            TimeZone.setDefault(SimpleTimeZone((15 - LocalTime.now(ZoneOffset.UTC).hour) * 3_600_000, "afternoon"))
            assertTrue(Constants.getTime().matches(Regex("15:[0-5]\\d:[0-5]\\d")))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun networkAvailability() {
        assertTrue(Constants.isNetworkAvailable(app))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertFalse(Constants.isNetworkAvailable(app))
    }

    @Test
    fun networkIpIsTheWifiAddressElseTheFirstSiteLocalAddress() {
        assertEquals("192.168.1.20", Constants.getNetworkIP(app))
        Host.setIp(app, "0.0.0.0")
        val expected = NetworkInterface.getNetworkInterfaces().toList()
            .flatMap { it.inetAddresses.toList() }.firstOrNull { it.isSiteLocalAddress }?.hostAddress ?: ""
        assertEquals(expected, Constants.getNetworkIP(app))
    }

    @Test
    fun downloadClientUsesTheGivenBaseUrl() {
        assertEquals("http://127.0.0.1:8/files/", RetrofitClient.getDownloadClient("http://127.0.0.1:8/files/").baseUrl().toString())
    }
}
