/*
 * Starts BackgroundService whenever a broadcast arrives with a non-null context, printing rather
 * than rethrowing any exception the start raises.
 */
package com.nortedor.dm.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.nortedor.dm.service.BackgroundService

class BootCompleteReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context?, intent: Intent?) {//Starting background service on device restart
        Log.d("BootCompleteReceiver","BootCompleteReceiver triggered")
        if (context != null) {
            try {
                // startService can throw, for example IllegalStateException under background start
                // limits, and the catch keeps the receiver from crashing.
                context.startService(Intent(context, BackgroundService::class.java))
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }
}
