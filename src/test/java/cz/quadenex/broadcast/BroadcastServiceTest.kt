/*
 * Tests the foreground service end to end: its notification text follows the engine through a real
 * local ingest, its Stop action ends the broadcast, and a service started with nothing to
 * broadcast stops itself.
 */
package cz.quadenex.broadcast

import android.app.Notification
import android.app.NotificationManager
import cz.quadenex.BridgeTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BroadcastServiceTest : BridgeTest() {

    @Test
    fun foregroundNotificationFollowsTheStateAndItsStopActionStops() {
        IngestListener().use { ingest ->
            grant()
            call("start", """{"ingestUrl":"${ingest.url}","streamKey":"key"}""")
            val controller = startRequestedService()
            val service = controller.get()
            val foreground = shadowOf(service).lastForegroundNotification
            assertEquals("Live broadcast", foreground.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Preparing the broadcast…", foreground.extras.getString(Notification.EXTRA_TEXT))

            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            val shown = { notifications.getNotification(shadowOf(service).lastForegroundNotificationId) }
            // The service's collector reposts under the foreground id, so the shown text reaches
            // the live text once the stream connects.
            eventually { shown().extras.getString(Notification.EXTRA_TEXT) == "You are live" }

            val stop = shown().actions.single()
            assertEquals("Stop", stop.title)
            // Replays the Stop action's own intent, so it goes through onStartCommand's
            // ACTION_STOP branch as a tap would.
            controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
            assertEquals(BroadcastState.Idle, BroadcastEngine.state.value)
        }
    }

    @Test
    fun serviceWithNothingToBroadcastStopsAgain() {
        // No start call came first, so the engine has nothing to broadcast and the service stops
        // itself.
        Robolectric.buildService(BroadcastService::class.java).create().startCommand(0, 1)
        assertEquals(BroadcastService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(BroadcastState.Idle, BroadcastEngine.state.value)
    }
}
