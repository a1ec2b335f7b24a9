package cz.quadenex.broadcast

import android.Manifest
import android.app.Notification
import cz.quadenex.BridgeTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BroadcastServiceTest : BridgeTest() {

    @Test
    fun foregroundNotificationFollowsTheStateAndItsStopActionStops() {
        IngestListener().use { ingest ->
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            call("start", """{"ingestUrl":"${ingest.url}","streamKey":"key"}""")
            val service = startRequestedService().get()
            val foreground = shadowOf(service).lastForegroundNotification
            assertEquals("Live broadcast", foreground.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Preparing the broadcast…", foreground.extras.getString(Notification.EXTRA_TEXT))

            awaitState { it == BroadcastState.Live }
            idle()
            val shown = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
                .getNotification(shadowOf(service).lastForegroundNotificationId)
            assertEquals("You are live", shown.extras.getString(Notification.EXTRA_TEXT))

            val stop = shown.actions.single()
            assertEquals("Stop", stop.title)
            Robolectric.buildService(BroadcastService::class.java, shadowOf(stop.actionIntent).savedIntent)
                .create().startCommand(0, 2)
            assertEquals(BroadcastState.Idle, BroadcastEngine.state.value)
        }
    }

    @Test
    fun serviceWithNothingToBroadcastStopsAgain() {
        Robolectric.buildService(BroadcastService::class.java).create().startCommand(0, 1)
        assertEquals(BroadcastService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(BroadcastState.Idle, BroadcastEngine.state.value)
    }
}
