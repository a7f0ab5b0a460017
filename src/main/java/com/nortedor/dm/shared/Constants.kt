/*
 * Groups the string constants under notification, preference, web socket event and event headings,
 * with helpers that read the clock, check connectivity and find the device's local IP address.
 * getNetworkIP asks the Wi-Fi service first and only falls back to scanning every network
 * interface when Wi-Fi reports no address.
 */
package com.nortedor.dm.shared

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.text.format.Formatter
import java.net.NetworkInterface
import java.net.SocketException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Constants {


    const val APK_URL = "apk_url"

    const val IS_FROM_NOTIFICATION = "IS_FROM_NOTIFICATION"

    /** Notification **/

    const val ACTION_ALARM_RECEIVER = "ALARM_RECEIVER"
    const val NOTIFICATION_TITLE = "NOTIFICATION_TITLE"
    const val NOTIFICATION_DESCRIPTION = "NOTIFICATION_DESCRIPTION"
    const val NOTIFICATION_COMMAND = "NOTIFICATION_COMMAND"
    const val NOTIFICATION_IMAGE_URL = "NOTIFICATION_IMAGE_URL"
    const val NOTIFICATION_VIDEO_URL = "NOTIFICATION_VIDEO_URL"

    /** Preferences **/

    const val AUTO_VIDEO_PLAYER_PREFERENCES = "AUTO_VIDEO_PLAYER_PREFERENCES"
    const val APP_UPDATE = "App Update"
    const val IS_TOKEN_POSTED = "IS_TOKEN_POSTED"
    const val PUSHY_ME_TOKEN = "PUSHY_ME_TOKEN"
    const val IS_LOGGED_IN = "IS_LOGGED_IN"
    const val LOGGED_IN_USERNAME = "LOGGED_IN_USERNAME"
    const val LOGGED_IN_EMAIL = "LOGGED_IN_EMAIL"
    /**
     * The constant's name and its stored text differ, so anything keyed by it depends on the text
     * SCHOOL_ID, not on the name.
     */
    const val USER_ID = "SCHOOL_ID"
    const val DEVICE_NAME = "DEVICE_NAME"


    /** Web Socket Events **/

    const val WEB_SwitchPageForPcCam = "WEB_SwitchPageForPcCam"
    const val WEB_SystemWakeUpAPI = "WEB_SystemWakeUpAPI"
    const val WEB_StartTermSleepAPI = "WEB_StartTermSleepAPI"
    const val WEB_RequestCertificateAPI = "WEB_RequestCertificateAPI"
    const val WEB_RequestRebootAPI = "WEB_RequestRebootAPI"
    const val WEB_RequestPowerDownAPI = "WEB_RequestPowerDownAPI"
    const val WEB_RequestSessionIDAPI = "WEB_RequestSessionIDAPI"

    const val UPDATE_APK_NAME = "update.apk"

    /** Events **/

    const val POWER_OFF = "PowerOff"
    const val RESTART = "Restart"
    const val SWITCH = "Switch"
    const val SLEEP = "Sleep"
    const val WAKING_UP = "WakeUp"
    const val IP_ADDRESS = "IP_ADDRESS"


    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance is shared between
     * threads. Locale.ENGLISH keeps the digits ASCII whatever the device language, and the
     * device's default time zone applies.
     */
    fun getDate() : String
    {
        val cDate: Date = Calendar.getInstance().time

        val df = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        return  df.format(cDate)

    }

    fun getTime() : String
    {
        val cDate: Date = Calendar.getInstance().time
        // HH is the 24-hour clock, so 2 PM formats as 14.
        val df = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
        return df.format(cDate)
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetworkInfo = connectivityManager?.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }



    fun getNetworkIP(context: Context): String {
        var ipAddress: String

        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        ipAddress = Formatter.formatIpAddress(wm.connectionInfo.ipAddress)
        // fall back when wifi has no assigned ip address
        if (ipAddress.isEmpty() || ipAddress == "0.0.0.0") {
            ipAddress = getIPFromCellularNetwork()
        }
        return ipAddress
    }

    /**
     * Scans every interface, not only cellular ones, and returns the first site-local address
     * found. It returns an empty string when none exists or a SocketException is thrown.
     */
    private fun getIPFromCellularNetwork(): String {
        var ip = ""
        try {
            val enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (enumNetworkInterfaces.hasMoreElements()) {
                val networkInterface = enumNetworkInterfaces.nextElement()
                val enumInetAddress = networkInterface.inetAddresses
                when {
                    // The first site-local address found is kept and the loop stops.
                    ip.isNotEmpty() && ip != "0.0.0.0" -> break
                    else -> while (enumInetAddress.hasMoreElements()) {
                        val inetAddress = enumInetAddress.nextElement()
                        // The ip.isEmpty() check keeps the first match even though the inner loop
                        // still walks the interface's remaining addresses.
                        if (inetAddress.isSiteLocalAddress && ip.isEmpty()) {
                            ip = inetAddress.getHostAddress()
                        }
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return ip
    }

}
