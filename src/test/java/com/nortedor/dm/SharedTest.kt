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
        callback.onAvailable(withoutInternet)
        shadowOf(Looper.getMainLooper()).idle()
        callback.onAvailable(withInternet)
        shadowOf(Looper.getMainLooper()).idle()
        callback.onLost(withInternet)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(NetworkStatus.Available, NetworkStatus.Unavailable), seen)

        helper.removeObserver(observer)
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun dateAndTwelveHourTime() {
        assertTrue(Constants.getDate().matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        assertTrue(Constants.getTime().matches(Regex("(0[1-9]|1[0-2]):[0-5]\\d:[0-5]\\d")))
    }

    @Test
    fun networkAvailability() {
        assertTrue(Constants.isNetworkAvailable(app))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertFalse(Constants.isNetworkAvailable(app))
    }

    @Test
    fun networkIpIsTheWifiAddressElseTheFirstInterfaceSiteLocalAddresses() {
        assertEquals("192.168.1.20", Constants.getNetworkIP(app))
        Host.setIp(app, "0.0.0.0")
        val expected = NetworkInterface.getNetworkInterfaces().toList()
            .map { it.inetAddresses.toList().filter { a -> a.isSiteLocalAddress }.joinToString("") { a -> a.hostAddress!! } }
            .firstOrNull { it.isNotEmpty() } ?: ""
        assertEquals(expected, Constants.getNetworkIP(app))
    }

    @Test
    fun downloadClientUsesTheGivenBaseUrl() {
        assertEquals("http://127.0.0.1:8/files/", RetrofitClient.getDownloadClient("http://127.0.0.1:8/files/").baseUrl().toString())
    }
}
