package com.nortedor.dm.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.nortedor.dm.BuildConfig
import com.nortedor.dm.model.PollStatusRequestDO
import com.nortedor.dm.model.PollStatusRequestWithoutIPDO
import com.nortedor.dm.retrofit.APIInterface
import com.nortedor.dm.retrofit.RetrofitClient
import com.nortedor.dm.shared.Constants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Response
import java.io.IOException

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("AlarmReceiver", "AlarmReceiver triggered")
        CoroutineScope(Dispatchers.IO).launch {
            // A network down or a server out of reach fails the blocking call; the next alarm
            // polls again.
            try {
                pollStatusCall(context)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun pollStatusCall(context: Context?) {
        val pref = context?.getSharedPreferences("AUTO_VIDEO_PLAYER_PREFERENCES", Context.MODE_PRIVATE)

        if (context != null && pref != null && pref.getBoolean("IS_LOGGED_IN", false)) { // Check is user logged in
            val pushyToken = pref.getString("PUSHY_ME_TOKEN", "").toString()// Getting Pushy.me (Push Notification) registration token
            val ip = pref.getString("IP_ADDRESS", "").toString()// Getting previously saved IP Address of device
            var deviceLocalIpAddress = Constants.getNetworkIP(context) //Getting Local Ip address of device

            /*------------- Replaces device local ip address with empty if device ip address is same as previous -------------*/
            if (deviceLocalIpAddress == ip)
                deviceLocalIpAddress = ""

            /*------------- Poll status API hit -------------*/
            if (pushyToken.isNotEmpty()) {
                Log.d("AlarmReceiver","API Called")

                val retrofit = RetrofitClient.getRetrofitClient()
                val apiInterface = retrofit.create(APIInterface::class.java)

                val response : Response<Any>
                if (deviceLocalIpAddress.isEmpty()) { // If device IP address is unchanged or not found, API will hit without Ip address
                    val pollStatusRequestWithoutIPDO =
                        PollStatusRequestWithoutIPDO(
                            pushyToken,
                            "Online",
                            BuildConfig.VERSION_NAME
                        )
                    response = apiInterface.pollStatusWithoutIP(pollStatusRequestWithoutIPDO).execute()
                } else { // API hit with device IP address
                    val pollStatusRequestDO =
                        PollStatusRequestDO(
                            pushyToken,
                            deviceLocalIpAddress,
                            "Online",
                            BuildConfig.VERSION_NAME
                        )

                    response = apiInterface.pollStatus(pollStatusRequestDO).execute()
                }

                Log.d("AlarmReceiver","API Executed. Request:"+response.raw().request())
                Log.d("AlarmReceiver","API Executed. Response:"+response.body())
            }
        }
    }
}
