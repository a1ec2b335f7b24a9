/*
 * Connects a shared BroadcastEngine to the web layer as Capacitor plugin methods and events. On
 * load the engine is initialized and two coroutines on the main thread forward every state and
 * stats value, converted by the file-level toJs functions, as events. openPreview and start first
 * need camera and microphone grants; without them the call is parked in a permission request and
 * re-entered through captureConsentCallback. Preview work runs on the UI thread, and teardown
 * always detaches the engine before the surface.
 */
package cz.quadenex.plugin

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import cz.quadenex.broadcast.BroadcastEngine
import cz.quadenex.broadcast.BroadcastProfile
import cz.quadenex.broadcast.BroadcastState
import cz.quadenex.broadcast.BroadcastStats
import cz.quadenex.broadcast.BroadcastTarget
import cz.quadenex.broadcast.Overlay
import cz.quadenex.broadcast.OverlayRect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Exposes [cz.quadenex.broadcast.BroadcastEngine] to the web layer as the `Broadcast` plugin and
 * forwards its state and stats as `broadcastState` / `broadcastStats` events.
 */
@CapacitorPlugin(
    name = "Broadcast",
    permissions = [
        Permission(alias = BroadcastPlugin.CAMERA, strings = [Manifest.permission.CAMERA]),
        Permission(alias = BroadcastPlugin.MICROPHONE, strings = [Manifest.permission.RECORD_AUDIO]),
        Permission(alias = BroadcastPlugin.NOTIFICATIONS, strings = [Manifest.permission.POST_NOTIFICATIONS]),
    ],
)
class BroadcastPlugin : Plugin() {

    /**
     * SupervisorJob keeps a failure in one collector from cancelling the other, and Main.immediate
     * runs notifyListeners on the main thread without a redispatch when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Assigned in load; handleOnDestroy and the preview methods need load to have run first.
     */
    private lateinit var preview: PreviewSurface

    override fun load() {
        BroadcastEngine.initialize(context)
        preview = PreviewSurface(bridge)

        scope.launch {
            // Each emitted state is converted and sent to listeners. The stats collector below
            // does the same for stats.
            BroadcastEngine.state.collectLatest { notifyListeners(EVENT_STATE, toJs(it)) }
        }
        scope.launch {
            BroadcastEngine.stats.collectLatest { notifyListeners(EVENT_STATS, toJs(it)) }
        }
    }

    override fun handleOnDestroy() {
        // The scope is cancelled first so no state or stats events are sent while the preview is
        // torn down. As in closePreview, the engine detaches before the surface.
        scope.cancel()
        BroadcastEngine.detachPreview()
        preview.detach()
        super.handleOnDestroy()
    }

    // --- State -------------------------------------------------------------------------------

    @PluginMethod
    fun getState(call: PluginCall) {
        // Gives the web layer a one-shot snapshot, read from the flows' current values plus the
        // engine's mute flag, so it need not wait for the next event.
        call.resolve(
            JSObject()
                .put("state", toJs(BroadcastEngine.state.value))
                .put("stats", toJs(BroadcastEngine.stats.value))
                .put("muted", BroadcastEngine.isMuted()),
        )
    }

    @PluginMethod
    fun stats(call: PluginCall) {
        // Resolves with whatever BroadcastEngine.stats() returns, not the stats flow value that
        // getState reads.
        call.resolve(toJs(BroadcastEngine.stats()))
    }

    // --- Preview -----------------------------------------------------------------------------

    @PluginMethod
    fun openPreview(call: PluginCall) {
        // On API 33+ notifications are also requested, but only camera and microphone are checked,
        // so a denied notification grant does not block the preview.
        if (!hasCaptureConsent()) {
            requestPermissionForAliases(captureAliases(), call, "captureConsentCallback")
            return
        }
        // The profile is read before switching to the UI thread, while still on the plugin call's
        // thread.
        val profile = profile(call)
        activity.runOnUiThread {
            // attach hands the created view to the engine together with the profile. The call
            // resolves only after attach returns on the UI thread.
            preview.attach { view -> BroadcastEngine.attachPreview(view, profile) }
            call.resolve()
        }
    }

    @PluginMethod
    fun closePreview(call: PluginCall) {
        activity.runOnUiThread {
            BroadcastEngine.detachPreview()
            preview.detach()
            call.resolve()
        }
    }

    // --- Lifecycle ---------------------------------------------------------------------------

    @PluginMethod
    fun start(call: PluginCall) {
        if (!hasCaptureConsent()) {
            requestPermissionForAliases(captureAliases(), call, "captureConsentCallback")
            return
        }

        // Missing keys become empty strings, so validating them is left to the BroadcastTarget
        // constructor. Any exception it throws is turned into a rejection carrying its message.
        val ingestUrl = call.getString("ingestUrl").orEmpty()
        val streamKey = call.getString("streamKey").orEmpty()

        runCatching { BroadcastTarget(ingestUrl, streamKey) }
            .onSuccess { target ->
                BroadcastEngine.start(target, profile(call))
                call.resolve()
            }
            .onFailure { call.reject(it.message ?: "invalid target") }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        BroadcastEngine.stop()
        call.resolve()
    }

    // --- In-session controls -----------------------------------------------------------------

    @PluginMethod
    fun switchCamera(call: PluginCall) {
        BroadcastEngine.switchCamera()
        call.resolve()
    }

    @PluginMethod
    fun setMuted(call: PluginCall) {
        // A missing muted flag means unmute. The reply reports the engine's own isMuted value
        // rather than echoing the request.
        val muted = call.getBoolean("muted") ?: false
        BroadcastEngine.setMuted(muted)
        call.resolve(JSObject().put("muted", BroadcastEngine.isMuted()))
    }

    @PluginMethod
    fun setOverlay(call: PluginCall) {
        // A missing image clears the overlay.
        val encoded = call.getString("image")
        // getString gives null when the key is absent, and that clears the overlay.
        if (encoded == null) {
            BroadcastEngine.setOverlay(null)
            call.resolve()
            return
        }

        // A string without a base64 payload, or with bytes that do not decode as an image, is
        // rejected before any overlay is built.
        val bitmap = decodeDataUrl(encoded)
        if (bitmap == null) {
            call.reject("image is not a decodable data URL")
            return
        }

        runCatching {
            // Defaults are position 0,0, size 100 by 100 and alpha 1. Any exception while building
            // Overlay or OverlayRect becomes a rejection instead of reaching the engine.
            Overlay(
                bitmap = bitmap,
                rect = OverlayRect(
                    x = call.getFloat("x") ?: 0f,
                    y = call.getFloat("y") ?: 0f,
                    width = call.getFloat("width") ?: 100f,
                    height = call.getFloat("height") ?: 100f,
                ),
                alpha = call.getFloat("alpha") ?: 1f,
            )
        }.onSuccess {
            BroadcastEngine.setOverlay(it)
            call.resolve()
        }.onFailure { call.reject(it.message ?: "invalid overlay") }
    }

    // --- Permissions -------------------------------------------------------------------------

    @PermissionCallback
    private fun captureConsentCallback(call: PluginCall) {
        // The grants are checked again after the dialog, because the user may have denied either
        // one.
        if (!hasCaptureConsent()) {
            call.reject("camera and microphone access are required to broadcast")
            return
        }
        // The same callback serves both gated methods. "start" is rerun, and any other method name
        // reruns openPreview, whose own check now passes.
        if (call.methodName == "start") start(call) else openPreview(call)
    }

    /**
     * The POST_NOTIFICATIONS runtime permission only exists from API 33 (TIRAMISU), so it is
     * requested only there.
     */
    private fun captureAliases(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(CAMERA, MICROPHONE, NOTIFICATIONS)
        } else {
            arrayOf(CAMERA, MICROPHONE)
        }

    private fun hasCaptureConsent(): Boolean =
        getPermissionState(CAMERA) == PermissionState.GRANTED &&
            getPermissionState(MICROPHONE) == PermissionState.GRANTED

    // --- Helpers -----------------------------------------------------------------------------

    private fun profile(call: PluginCall): BroadcastProfile =
        when (call.getString("profile")) {
            "sd" -> BroadcastProfile.sd
            "hd1080" -> BroadcastProfile.hd1080
            else -> BroadcastProfile.hd720
        }

    /** Decodes the base64 payload after `base64,` in a data URL; returns null if there is none or it fails. */
    private fun decodeDataUrl(value: String): Bitmap? {
        // For "data:image/png;base64,AAAA" the payload is "AAAA". A string without "base64," or
        // with nothing after it yields "" and returns null.
        val payload = value.substringAfter("base64,", missingDelimiterValue = "")
        if (payload.isEmpty()) return null
        // Bad base64 makes Base64.decode throw, which is caught here, and BitmapFactory returns
        // null for bytes it cannot decode. Both cases give null.
        return runCatching {
            val bytes = Base64.decode(payload, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }

    /**
     * These aliases tie the annotation's permission entries to requestPermissionForAliases and
     * getPermissionState.
     */
    companion object {
        const val CAMERA = "camera"
        const val MICROPHONE = "microphone"
        const val NOTIFICATIONS = "notifications"

        private const val EVENT_STATE = "broadcastState"
        private const val EVENT_STATS = "broadcastStats"
    }
}

private fun toJs(state: BroadcastState): JSObject {
    // The active flag is set before the branch, so every state payload carries it along with a
    // lowercase name.
    val json = JSObject().put("active", state.isActive)
    return when (state) {
        BroadcastState.Idle -> json.put("name", "idle")
        BroadcastState.Preparing -> json.put("name", "preparing")
        BroadcastState.Connecting -> json.put("name", "connecting")
        BroadcastState.Live -> json.put("name", "live")
        is BroadcastState.Reconnecting ->
            json.put("name", "reconnecting").put("attempt", state.attempt).put("reason", state.reason)
        is BroadcastState.Failed ->
            json.put("name", "failed").put("reason", state.reason)
    }
}

/**
 * Copies each stats field under the same name, so the event payload matches the stats fields one
 * to one.
 */
private fun toJs(stats: BroadcastStats): JSObject =
    JSObject()
        .put("bitrateKbps", stats.bitrateKbps)
        .put("fps", stats.fps)
        .put("bytesSent", stats.bytesSent)
        .put("droppedVideoFrames", stats.droppedVideoFrames)
        .put("droppedAudioFrames", stats.droppedAudioFrames)
        .put("rttMs", stats.rttMs)
        .put("congested", stats.congested)
        .put("uptimeSeconds", stats.uptimeSeconds)
