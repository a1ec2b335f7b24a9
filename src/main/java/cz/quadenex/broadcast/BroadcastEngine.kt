package cz.quadenex.broadcast

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceView
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.library.rtmp.RtmpStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the RTMP stream for the whole process lifetime.
 *
 * The encoder is kept alive across [stop] calls: re-creating it means
 * re-opening both camera and microphone. Only [close] releases it.
 */
object BroadcastEngine {

    private const val TAG = "BroadcastEngine"

    /** Automatic reconnection budget after an established stream drops. */
    private const val RETRIES = 8

    /** Wait between reconnection attempts. */
    private const val RETRY_DELAY_MS = 5_000L

    private const val STATS_INTERVAL_MS = 1_000L

    /** Above this % of queued-but-unsent frames we call the link congested. */
    private const val CONGESTION_THRESHOLD_PERCENT = 20f

    private val main = Handler(Looper.getMainLooper())

    private var stream: RtmpStream? = null
    private var camera: Camera2Source? = null
    private var microphone: MicrophoneSource? = null
    private var overlayFilter: ImageObjectFilterRender? = null

    private var preparedProfile: BroadcastProfile? = null
    private var pendingOverlay: Overlay? = null
    private var pendingTarget: BroadcastTarget? = null
    private var liveSinceMillis = 0L
    private var statsJob: Job? = null
    private var attempt = 0

    /** Rebuilt by [resetForTest]. */
    private var scope = CoroutineScope(SupervisorJob())

    private val _state = MutableStateFlow<BroadcastState>(BroadcastState.Idle)
    val state: StateFlow<BroadcastState> = _state.asStateFlow()

    private val _stats = MutableStateFlow(BroadcastStats())
    val stats: StateFlow<BroadcastStats> = _stats.asStateFlow()

    private var appContext: Context? = null

    /**
     * Supplies the application context. Holding the application context (not
     * an activity) lets the camera and microphone outlive the activity that
     * started the broadcast.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Prepare the encoder for [profile]. Cheap when called again with the same
     * profile while the stream exists.
     *
     * If the device refuses the requested resolution/frame-rate combination,
     * the state becomes [BroadcastState.Failed] and no stream is kept.
     *
     * @throws IllegalArgumentException if [initialize] was never called.
     * @throws IllegalStateException if a broadcast is running.
     */
    fun open(profile: BroadcastProfile = BroadcastProfile.default) {
        val ctx = appContext
            ?: throw IllegalArgumentException("BroadcastEngine.initialize() was never called")

        // This return comes before the isActive check, so re-opening with the same profile
        // mid-broadcast is a no-op, while a different profile throws.
        if (preparedProfile == profile && stream != null) return

        if (state.value.isActive) {
            // The library tears down and rebuilds its encoders on prepare(), so
            // doing it mid-stream would drop the connection.
            throw IllegalStateException("cannot re-open the encoder while a broadcast is running")
        }

        // This runs before the new sources are built. It drops the old preview, sources and
        // overlay filter, and clears preparedProfile, so a failed prepare below leaves nothing
        // prepared.
        releaseStream()

        val cam = Camera2Source(ctx)
        val mic = MicrophoneSource()
        val engine = RtmpStream(ctx, connectChecker, cam, mic)

        val videoOk = engine.prepareVideo(
            profile.width,
            profile.height,
            profile.videoBitrate,
            profile.fps,
            profile.keyframeIntervalSeconds,
        )
        val audioOk = engine.prepareAudio(
            profile.sampleRate,
            profile.stereo,
            profile.audioBitrate,
            profile.echoCanceler,
            profile.noiseSuppressor,
        )

        // On this path stream is already null, so the next open rebuilds from scratch and start()
        // stops at its null check.
        if (!videoOk || !audioOk) {
            engine.release()
            _state.value = BroadcastState.Failed(
                "device rejected ${profile.width}x${profile.height}@${profile.fps}")
            return
        }

        // This budget is consumed by reTry in onConnectionFailed, so Reconnecting reports attempts
        // 1 to 8 before the final failure.
        engine.streamClient.setReTries(RETRIES)
        engine.streamClient.setBitrateExponentialFactor(0.5f)
        // Publish measured frame rate on the stats flow.
        engine.setFpsListener { fps -> _stats.update { it.copy(fps = fps) } }

        // These are assigned only after both prepares succeed, so a non-null stream implies
        // camera, microphone and preparedProfile are set.
        stream = engine
        camera = cam
        microphone = mic
        preparedProfile = profile

        // releaseStream nulled overlayFilter, so this creates a fresh filter and attaches it to
        // the new stream's glInterface.
        pendingOverlay?.let { applyOverlay(it) }
    }

    /**
     * Request that we start pushing to [target] and bring up the foreground
     * service. The actual connection happens once the service is up — see
     * [onServiceReady].
     */
    fun start(target: BroadcastTarget, profile: BroadcastProfile = BroadcastProfile.default) {
        val ctx = appContext
            ?: throw IllegalArgumentException("BroadcastEngine.initialize() was never called")

        if (state.value.isActive) {
            Log.w(TAG, "start() ignored, a broadcast is already $state")
            return
        }

        open(profile)
        // open reports failure through the Failed state instead of throwing, so here start ends
        // without touching the state or starting the service.
        stream ?: return

        // The target is held until onServiceReady. stop() and fail() clear it, so a late service
        // start finds nothing and shuts itself down.
        pendingTarget = target
        attempt = 0
        _state.value = BroadcastState.Preparing

        BroadcastService.start(ctx)
    }

    /** Called by [BroadcastService] once it is up. */
    internal fun onServiceReady() {
        val engine = stream
        val target = pendingTarget
        if (engine == null || target == null) {
            // Nothing to attach or nowhere to push to: shut the service down again.
            Log.w(TAG, "service came up with nothing to broadcast")
            // stop() also returns the state to Idle, so Preparing does not linger.
            stop()
            return
        }

        _state.value = BroadcastState.Connecting
        try {
            engine.startStream(target.url)
        } catch (t: Throwable) {
            // startStream can throw on a bad URL rather than failing the
            // connection asynchronously.
            Log.e(TAG, "startStream failed for $target", t)
            fail(t.message ?: "startStream failed")
        }
    }

    /** Stop publishing but keep the encoder warm for a quick restart. */
    fun stop() {
        val ctx = appContext

        // The poller is cancelled before the stats reset below, so it does not keep refreshing the
        // counters.
        statsJob?.cancel()
        statsJob = null
        liveSinceMillis = 0L
        pendingTarget = null

        // Only publishing stops. The encoder and preview stay, so the next start skips reopening
        // camera and microphone.
        stream?.let { if (it.isStreaming) it.stopStream() }
        _state.value = BroadcastState.Idle
        _stats.value = BroadcastStats()

        if (ctx != null) BroadcastService.stop(ctx)
    }

    /** Synchronously read the latest cumulative counters for status handlers. */
    fun stats(): BroadcastStats = _stats.value

    /**
     * Composite [overlay] into the camera frame, or remove it with null.
     * The overlay is remembered so it survives an [open] rebuild with a
     * different profile.
     */
    fun setOverlay(overlay: Overlay?) {
        pendingOverlay = overlay
        val engine = stream ?: return
        // clearFilters removes every filter. Dropping overlayFilter makes the next overlay create
        // and attach a new one.
        if (overlay == null) {
            overlayFilter = null
            engine.glInterface.clearFilters()
            return
        }
        applyOverlay(overlay)
    }

    private fun applyOverlay(overlay: Overlay) {
        val engine = stream ?: return
        // A filter is created and attached once per stream. Later calls only update its image,
        // scale, position and alpha.
        val filter = overlayFilter ?: ImageObjectFilterRender().also {
            overlayFilter = it
            engine.glInterface.setFilter(it)
        }
        filter.setImage(overlay.bitmap)
        filter.setScale(overlay.rect.width, overlay.rect.height)
        filter.setPosition(overlay.rect.x, overlay.rect.y)
        filter.setAlpha(overlay.alpha)
    }

    /**
     * Attach [view] as the live preview, opening the encoder first if needed.
     */
    fun attachPreview(view: SurfaceView, profile: BroadcastProfile = BroadcastProfile.default) {
        // If open fails, stream stays null, startPreview is skipped and the state is Failed.
        if (stream == null) open(profile)
        stream?.startPreview(view)
    }

    fun detachPreview() {
        stream?.let { if (it.isOnPreview) it.stopPreview() }
    }

    /** Flip between front and back cameras. */
    fun switchCamera() {
        try {
            camera?.switchCamera()
        } catch (t: Throwable) {
            Log.w(TAG, "switchCamera failed", t)
        }
    }

    fun setMuted(muted: Boolean) {
        microphone?.let { if (muted) it.mute() else it.unMute() }
    }

    fun isMuted(): Boolean = microphone?.isMuted ?: false

    /** Stop and release the encoder entirely. */
    fun close() {
        // stop() runs first so publishing and the service end before the encoder is released.
        stop()
        releaseStream()
    }

    private fun releaseStream() {
        stream?.let {
            if (it.isOnPreview) it.stopPreview()
            it.release()
        }
        stream = null
        camera = null
        microphone = null
        overlayFilter = null
        preparedProfile = null
    }

    private fun fail(reason: String) {
        val ctx = appContext
        statsJob?.cancel()
        statsJob = null
        liveSinceMillis = 0L
        pendingTarget = null

        stream?.let { if (it.isStreaming) it.stopStream() }

        // Unlike stop(), the last stats are kept, so they stay readable after the failure.
        _state.value = BroadcastState.Failed(reason)
        if (ctx != null) BroadcastService.stop(ctx)
    }

    private fun startStatsPolling() {
        statsJob?.cancel()
        // Elapsed realtime is monotonic, so wall-clock changes do not affect uptimeSeconds. Starting
        // at 10_000 and reading at 75_500 gives 65, because the integer division truncates.
        liveSinceMillis = SystemClock.elapsedRealtime()

        // Ticks run on main, as fail() and the service's Stop action do, so a cancelled poller
        // writes nothing after them. The plugin calls stop() from its own thread: a tick that it
        // cancels midway keeps the reset stats.
        statsJob = scope.launch(Dispatchers.Main) {
            while (isActive) {
                // The stream is read on every tick. After release the update is skipped and the
                // loop runs until cancelled.
                val client = stream?.streamClient
                if (client != null) {
                    _stats.update { current ->
                        if (!isActive) return@update current
                        current.copy(
                            bytesSent = client.getBytesSend(),
                            droppedVideoFrames = client.getDroppedVideoFrames(),
                            droppedAudioFrames = client.getDroppedAudioFrames(),
                            rttMs = client.getRtt(),
                            congested = client.hasCongestion(CONGESTION_THRESHOLD_PERCENT),
                            uptimeSeconds = (SystemClock.elapsedRealtime() - liveSinceMillis) / 1000,
                        )
                    }
                }
                delay(STATS_INTERVAL_MS)
            }
        }
    }

    // The library calls back from its own thread; failing and starting the
    // stats polling are posted to main.
    private val connectChecker = object : ConnectChecker {
        override fun onConnectionStarted(url: String) {
            Log.i(TAG, "connecting")
        }

        override fun onConnectionSuccess() {
            Log.i(TAG, "live")
            // This resets the number shown in Reconnecting, so the next drop counts from 1 again.
            attempt = 0
            _state.value = BroadcastState.Live
            main.post { startStatsPolling() }
        }

        override fun onConnectionFailed(reason: String) {
            // reTry() returns false once the configured budget is spent.
            val client = stream?.streamClient
            // With no stream this is false and is handled as a final failure.
            val willRetry = client?.reTry(RETRY_DELAY_MS, reason) ?: false
            if (willRetry) {
                attempt++
                Log.w(TAG, "connection lost ($reason), retry $attempt of $RETRIES")
                _state.value = BroadcastState.Reconnecting(attempt, reason)
            } else {
                Log.e(TAG, "connection failed for good: $reason")
                main.post { fail(reason) }
            }
        }

        override fun onDisconnect() {
            // State is owned by stop()/fail(), not changed here.
            Log.i(TAG, "disconnected")
        }

        override fun onAuthError() {
            // No point retrying — the key is wrong and will stay wrong.
            Log.e(TAG, "stream key rejected")
            main.post { fail("stream key rejected") }
        }

        override fun onAuthSuccess() = Unit

        override fun onNewBitrate(bitrate: Long) {
            _stats.update { it.copy(bitrateBps = bitrate) }
        }
    }

    /** Test-only hard reset between JUnit cases. */
    internal fun resetForTest() {
        close()
        // A cancelled scope cannot run new jobs, so the old one is cancelled to end leftover
        // polling and a fresh one is created.
        scope.cancel()
        scope = CoroutineScope(SupervisorJob())
        // The next test must call initialize again, or open and start throw.
        appContext = null
    }
}
