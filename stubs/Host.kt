package stubs

import android.Manifest.permission
import android.app.Application
import android.net.wifi.WifiManager
import me.pushy.sdk.util.PushySingleton
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import retrofit2.Retrofit
import java.net.InetAddress

/**
 * The host's part around Robolectric, which stands in for the TV's Android: the permissions that a
 * device grants at install, the TV's Wi-Fi address, Retrofit's callbacks on the main thread, which
 * Retrofit gives only where it sees Android's VM, and Pushy's settings read afresh, as a new app
 * process does.
 */
object Host {
    fun install(app: Application, ip: String) {
        shadowOf(app).grantPermissions(permission.INTERNET, permission.WAKE_LOCK, permission.ACCESS_NETWORK_STATE,
            permission.ACCESS_WIFI_STATE, permission.RECEIVE_BOOT_COMPLETED)
        setIp(app, ip)
        PushySingleton::class.java.getDeclaredField("mSettings").apply { isAccessible = true }.set(null, null)
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Retrofit.Builder()
        } finally {
            System.setProperty("java.vm.name", vm)
        }
    }

    fun setIp(app: Application, ip: String) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName(ip))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }
}
