/*
 * Runs a foreground service for dictation microphone use. A caller registers a result callback
 * through prepare and passes the returned id as the REQUEST_ID extra when starting the service.
 * onStartCommand then fetches that callback, moves the service to the foreground and reports true,
 * or reports false if that step throws.
 */
package com.caldatro.orp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

class MicSessionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra gives -1 as the lookup id.
        val id = intent?.getLongExtra(REQUEST_ID, -1L) ?: -1L
        val callback = callbacks.take(id)
        try {
            val channelId = "dictation"
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    "Voice dictation",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
            val notification =
                Notification.Builder(this, channelId).setSmallIcon(R.drawable.ic_ilo_orb)
                    .setContentTitle("Ilo Orb microphone")
                    .setContentText("Dictation is active. Tap the orb to stop.").setOngoing(true)
                    .build()
            // On Android R and later the microphone foreground type is declared; older versions
            // use the untyped call with the same notification id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(
                    7,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                )
            } else {
                @Suppress("DEPRECATION") startForeground(
                    7,
                    notification
                )
            }
            // With no matching callback nobody is waiting for the result, so the service stops
            // itself.
            if (callback == null) {
                stopSelf(startId)
            } else {
                // True is reported only after startForeground has returned without throwing.
                callback(true)
            }
        } catch (error: Exception) {
            Log.e("IloOrb", "Microphone session unavailable", error)
            callback?.invoke(false)
            stopSelf(startId)
        }
        // Not sticky, so once killed the service is not restarted with a null intent.
        return START_NOT_STICKY
    }

    companion object {
        const val REQUEST_ID = "orb_mic_request_id"
        private val callbacks = MicStartRegistry<(Boolean) -> Unit>()

        fun prepare(callback: (Boolean) -> Unit): Long = callbacks.register(callback)

        fun cancelPending() {
            callbacks.cancelPending()
        }
    }
}
