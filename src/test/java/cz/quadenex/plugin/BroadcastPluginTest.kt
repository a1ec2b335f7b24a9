/*
 * Drives the Broadcast plugin through the bridge: preview, permissions, a live broadcast against a
 * local listener with events and stats, retries until failure, start validation, camera and mute,
 * overlay, and teardown. Effects on the camera, microphone and stream are read from the engine's
 * private fields through engine(). The stream writes over TCP on its own thread, so the tests poll
 * with eventually and awaitState instead of idling the looper once.
 */
package cz.quadenex.plugin

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.SurfaceView
import android.view.ViewGroup
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.library.rtmp.RtmpStream
import cz.quadenex.BridgeTest
import cz.quadenex.broadcast.BroadcastEngine
import cz.quadenex.broadcast.BroadcastProfile
import cz.quadenex.broadcast.BroadcastService
import cz.quadenex.broadcast.BroadcastState
import cz.quadenex.broadcast.BroadcastTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class BroadcastPluginTest : BridgeTest() {

    /**
     * The message a rejected call carries under error.
     */
    private fun rejection(answer: String) = json(answer).getJSONObject("error").getString("message")

    /** Starts a broadcast through the bridge and brings up the service it asks for. */
    private fun goLive(url: String) {
        grant()
        assertTrue(json(call("start", """{"ingestUrl":"$url","streamKey":"key"}""")).getBoolean("success"))
        // start alone leaves the engine in Preparing; connecting waits for the service.
        assertEquals(BroadcastState.Preparing, BroadcastEngine.state.value)
        startRequestedService()
        awaitState { it == BroadcastState.Live }
    }

    @Test
    fun previewOpensUnderTheTransparentWebViewAndCloses() {
        grant()
        val window = activity.get().window
        val background = window.decorView.background

        call("openPreview", """{"profile":"sd"}""")
        val parent = bridge.webView.parent as ViewGroup
        // Index 0 of the WebView's parent, so the preview lies beneath the WebView.
        val view = parent.getChildAt(0) as SurfaceView
        assertEquals(Color.TRANSPARENT, (window.decorView.background as ColorDrawable).color)
        // Robolectric makes no surface, so surfaceCreated is fired by hand to start the preview.
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(view.holder) }
        assertSame(view, engine<RtmpStream>("stream").previewView)
        assertEquals(BroadcastProfile.sd, engine("preparedProfile"))

        call("closePreview")
        assertFalse(engine<RtmpStream>("stream").isOnPreview)
        assertEquals(-1, parent.indexOfChild(view))
        // The very drawable that was there before is put back.
        assertSame(background, window.decorView.background)
    }

    @Test
    fun deniedCaptureRejects() {
        // No grant() here, and send rather than call, since the answer only comes after the
        // permission result below.
        val id = send("openPreview")
        idle()
        val request = shadowOf(activity.get()).lastRequestedPermission
        assertEquals(
            setOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            request.requestedPermissions.toSet(),
        )
        // Every requested permission is denied, as if from the dialog.
        activity.get().onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        idle()
        assertEquals("camera and microphone access are required to broadcast", rejection(page.single { id in it }))
    }

    @Test
    fun broadcastGoesLiveWithEventsAndStatsThenStops() {
        IngestListener().use { ingest ->
            val listener = send("addListener", """{"eventName":"broadcastState"}""")
            val statsListener = send("addListener", """{"eventName":"broadcastStats"}""")
            goLive(ingest.url)

            // Live posts the stats poller to the main thread, where it ticks each second on the
            // main clock. The stand-in sends on real time.
            eventually { page.any { listener in it && json(it).getJSONObject("data").getString("name") == "live" } }
            // Real time lets StreamClient's thread send for over two seconds; then the main clock
            // moves 3 s for the poller's ticks.
            Thread.sleep(2_200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val stats = json(call("stats")).getJSONObject("data")
            assertTrue(stats.getLong("bytesSent") > 0 && stats.getDouble("fps") > 0 && stats.getInt("bitrateKbps") > 0)
            assertTrue(stats.getLong("uptimeSeconds") >= 3)
            // Bytes reached the listener over TCP.
            assertTrue(ingest.received > 0)

            call("stop")
            val states = page.filter { listener in it }.map { json(it).getJSONObject("data").getString("name") }
            // A state flow keeps the latest value: connecting may give way to live before it is sent.
            assertEquals(listOf("preparing", "live", "idle"), states.distinct() - "connecting")
            assertTrue(page.any { statsListener in it })
            assertEquals(0L, json(call("stats")).getJSONObject("data").getLong("bytesSent"))
            assertEquals(BroadcastService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

            // The encoder stayed warm: a new start goes out on the same stream.
            val stream = engine<RtmpStream>("stream")
            call("start", """{"ingestUrl":"${ingest.url}","streamKey":"key"}""")
            // The same RtmpStream object: stop kept it.
            assertSame(stream, engine<RtmpStream>("stream"))
            assertEquals(BroadcastState.Preparing, BroadcastEngine.state.value)
        }
    }

    @Test
    fun droppedLinkRetriesEightTimesThenFails() {
        val ingest = IngestListener()
        goLive(ingest.url)
        // Closing the listener drops the link, which starts the engine's retries.
        ingest.close()
        for (attempt in 1..8) {
            assertEquals(attempt, (awaitState { it is BroadcastState.Reconnecting } as BroadcastState.Reconnecting).attempt)
            // The retry waits 5 s on the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            // Each retry connects to the closed port, fails, and moves on to the next attempt;
            // after the eighth, none follows.
            if (attempt < 8) awaitState { (it as? BroadcastState.Reconnecting)?.attempt == attempt + 1 }
        }
        // Once the retries are spent, the engine lands in Failed.
        assertTrue(awaitState { it !is BroadcastState.Reconnecting } is BroadcastState.Failed)
    }

    @Test
    fun blankKeyRejectsAndBadUrlFails() {
        grant()
        // A blank key rejects the call itself and changes no state.
        assertEquals("stream key must not be blank", rejection(call("start", """{"ingestUrl":"rtmp://h/live"}""")))
        assertEquals(BroadcastState.Idle, BroadcastEngine.state.value)

        // An http url is accepted by start and fails only when the service connects, as Failed
        // rather than as a rejection.
        call("start", """{"ingestUrl":"http://nowhere","streamKey":"key"}""")
        startRequestedService()
        assertTrue(awaitState { !it.isActive } is BroadcastState.Failed)
    }

    @Test
    fun switchCameraAndMute() {
        grant()
        // open() is called on the engine directly, so the calls below have a camera, microphone
        // and stream to act on.
        BroadcastEngine.open()
        call("switchCamera")
        // The camera starts facing back, so one switch turns it to the front.
        assertTrue(engine<Camera2Source>("camera").isFrontCamera)

        assertTrue(json(call("setMuted", """{"muted":true}""")).getJSONObject("data").getBoolean("muted"))
        assertTrue(engine<MicrophoneSource>("microphone").isMuted)
        // With no muted option, setMuted unmutes: an absent flag counts as false.
        assertFalse(json(call("setMuted")).getJSONObject("data").getBoolean("muted"))
    }

    @Test
    fun overlayIsDrawnClearedAndChecked() {
        BroadcastEngine.open()
        // x, y, width and height are percent of the frame, and alpha is 0..1, as the checks below
        // require.
        call("setOverlay", """{"image":"data:image/png;base64,$PNG","x":60,"y":5,"width":30,"height":20,"alpha":0.5}""")
        val filter = engine<RtmpStream>("stream").glInterface.filter!!
        assertEquals(1, filter.bitmap!!.width)
        // Each value passes through unchanged: size to scale, x and y to position, alpha to
        // opacity.
        assertEquals(listOf(30f, 20f, 60f, 5f, 0.5f), listOf(filter.scaleX, filter.scaleY, filter.positionX, filter.positionY, filter.opacity))

        // Sending no image clears the overlay.
        call("setOverlay")
        assertNull(engine<RtmpStream>("stream").glInterface.filter)

        // A body that decodes to no image is rejected, and so are alpha 2 and width 150.
        assertEquals("image is not a decodable data URL", rejection(call("setOverlay", """{"image":"data:image/png;base64,A"}""")))
        assertEquals("alpha must be within 0..1", rejection(call("setOverlay", """{"image":"data:image/png;base64,$PNG","alpha":2}""")))
        assertEquals("size must be within 0..100 percent", rejection(call("setOverlay", """{"image":"data:image/png;base64,$PNG","width":150}""")))
    }

    @Test
    fun destroyStopsEventsAndRemovesPreviewAndCloseReleases() {
        grant()
        call("openPreview")
        val parent = bridge.webView.parent as ViewGroup
        val listener = send("addListener", """{"eventName":"broadcastState"}""")
        assertTrue(parent.getChildAt(0) is SurfaceView)
        // What the activity's onDestroy runs; the WebView stays, so an event would still show.
        bridge.onDestroy()
        assertFalse(parent.getChildAt(0) is SurfaceView)

        // A state change after the destroy reaches no listener.
        BroadcastEngine.start(BroadcastTarget("rtmp://ingest/live", "key"))
        assertEquals(BroadcastState.Preparing, BroadcastEngine.state.value)
        BroadcastEngine.close()
        idle()
        assertTrue(page.none { listener in it })
        // close released the stream and cleared its field.
        assertNull(engine<RtmpStream?>("stream"))
    }

    private companion object {
        /** A 1x1 PNG. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
    }
}
