/*
 * Keeps a broadcast running as a foreground service whose low-importance notification tracks the
 * engine's state. start() asks Android for the service, and onStartCommand enters the foreground
 * first and then lets the engine connect; for the Stop action's intent it stops the engine
 * instead. onCreate makes the channel and collects the state flow on the main thread, reposting
 * the notification under one id for every active state. onDestroy cancels that collection, so
 * updates end with the service.
 */
package cz.quadenex.broadcast

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps a broadcast alive without the activity.
 *
 * Its notification follows [BroadcastEngine.state] and carries a Stop action. Once in the
 * foreground it hands over to [BroadcastEngine.onServiceReady], which connects.
 */
public class BroadcastService : Service() {

    /**
     * SupervisorJob keeps a failed child from cancelling the scope, and Main.immediate runs the
     * collection on the main thread without re-posting when already on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Start-only: the service cannot be bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val notifications = NotificationManagerCompat.from(this)
        notifications.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.broadcast_channel_name))
                .setDescription(getString(R.string.broadcast_channel_description))
                .build(),
        )
        // Idle and Failed are left out: the service is on its way down in both.
        scope.launch {
            BroadcastEngine.state.collect {
                // Reusing the foreground notification's id replaces it in place, and
                // setOnlyAlertOnce keeps these updates silent.
                if (it.isActive) notifications.notify(NOTIFICATION_ID, notification(it))
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // stop() ends the broadcast and stops this service through stop(ctx).
            BroadcastEngine.stop()
            // Not sticky: after the process is killed, Android does not restart the service with a
            // null intent.
            return START_NOT_STICKY
        }
        // Started with startForegroundService, so the foreground comes before anything else.
        startForeground(NOTIFICATION_ID, notification(BroadcastEngine.state.value))
        BroadcastEngine.onServiceReady()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Any state not matched below, Preparing included, reads as preparing, which is what the first
     * foreground notification shows. The Stop action is an immutable PendingIntent that carries
     * ACTION_STOP back to onStartCommand.
     */
    private fun notification(state: BroadcastState) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(getString(R.string.broadcast_notification_title))
            .setContentText(
                when (state) {
                    BroadcastState.Connecting -> getString(R.string.broadcast_notification_connecting)
                    BroadcastState.Live -> getString(R.string.broadcast_notification_live)
                    is BroadcastState.Reconnecting ->
                        getString(R.string.broadcast_notification_reconnecting, state.attempt)
                    else -> getString(R.string.broadcast_notification_preparing)
                },
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(
                0,
                getString(R.string.broadcast_notification_stop),
                PendingIntent.getService(
                    this, 0, Intent(this, BroadcastService::class.java).setAction(ACTION_STOP),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()

    internal companion object {
        private const val CHANNEL_ID = "broadcast"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_STOP = "cz.quadenex.broadcast.STOP"

        fun start(context: Context) {
            // On Android 8 and later this is startForegroundService, which obliges the service to
            // call startForeground promptly; onStartCommand does so before anything else.
            ContextCompat.startForegroundService(context, Intent(context, BroadcastService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BroadcastService::class.java))
        }
    }
}
