/*
 * Runs the flight session as a foreground service: each start command registers a low-importance
 * channel and promotes the service with an ongoing notification, and destruction stops
 * FlightEngine before base teardown.
 */
package net.torlabex.bridge.flight

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Keeps the flight session running as a foreground service; stops the engine when destroyed. */
class FlightForegroundService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel("flight-session", "Flight session", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, "flight-session")
            .setContentTitle("Aerial Link")
            .setContentText("Flight session running — telemetry on.")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
        startForeground(1, notification)
        // START_STICKY has the system recreate the service after it is killed, calling this again
        // with a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Stopping the engine here ties the session's lifetime to the service's.
        FlightEngine.stop()
        super.onDestroy()
    }
}
