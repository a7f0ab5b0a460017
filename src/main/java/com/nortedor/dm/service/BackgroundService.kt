package com.nortedor.dm.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.nortedor.dm.screens.DashboardActivity
import me.pushy.sdk.Pushy

/**
 * Keeps the TV reporting while the app is closed: listens for pushes and keeps the repeating
 * status poll alarm of DashboardActivity set. Started from DashboardActivity and on boot.
 */
class BackgroundService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Pushy.listen(this)
        DashboardActivity.setAlarm(this)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
