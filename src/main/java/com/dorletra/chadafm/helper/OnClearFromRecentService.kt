package com.dorletra.chadafm.helper

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Stops the playback service when the user swipes the app away from the recent apps. */
class OnClearFromRecentService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_NOT_STICKY

    override fun onTaskRemoved(rootIntent: Intent?) {
        stopService(Intent(this, ForegroundService::class.java))
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
