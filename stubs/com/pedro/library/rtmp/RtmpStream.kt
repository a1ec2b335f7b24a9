// Stand-in for RootEncoder (not served by any registry here): only what BroadcastEngine calls.
// Camera, microphone and the GL renderer are a device and a renderer, kept as plain state; the
// stream itself goes out over TCP through StreamClient, so a broadcast runs against a real listener.
package com.pedro.library.rtmp

import android.content.Context
import android.view.SurfaceView
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera2Source
import java.net.URI

class RtmpStream(
    context: Context,
    private val connectChecker: ConnectChecker,
    camera: Camera2Source,
    microphone: MicrophoneSource,
) {
    val glInterface = GlInterface()
    val streamClient = StreamClient(connectChecker)

    var previewView: SurfaceView? = null
        private set
    val isOnPreview: Boolean get() = previewView != null
    val isStreaming: Boolean get() = streamClient.isStreaming

    /**
     * This stub only checks that the values are positive; RootEncoder configures its video encoder
     * with all five of them.
     */
    fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int, iFrameInterval: Int): Boolean {
        streamClient.videoBitrate = bitrate
        streamClient.fps = fps
        return width > 0 && height > 0 && bitrate > 0 && fps > 0 && iFrameInterval > 0
    }

    fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean {
        streamClient.audioBitrate = bitrate
        return sampleRate > 0 && bitrate > 0
    }

    /** [listener] gets the frames sent in each second. */
    fun setFpsListener(listener: (Double) -> Unit) {
        streamClient.fpsListener = listener
    }

    fun startPreview(view: SurfaceView) {
        previewView = view
    }

    fun stopPreview() {
        previewView = null
    }

    /** @throws IllegalArgumentException for a url that is not rtmp:// or rtmps:// with a host. */
    fun startStream(url: String) {
        val uri = runCatching { URI(url) }.getOrNull()
        // This stub throws for a bad url; RootEncoder reports it through onConnectionFailed
        // instead.
        require(uri != null && (uri.scheme == "rtmp" || uri.scheme == "rtmps") && !uri.host.isNullOrEmpty()) {
            "not an rtmp:// or rtmps:// url with a host"
        }
        streamClient.connect(uri.host, if (uri.port == -1) 1935 else uri.port, url)
    }

    fun stopStream() {
        streamClient.disconnect()
        connectChecker.onDisconnect()
    }

    fun release() {
        stopPreview()
        if (isStreaming) stopStream()
    }
}

/** The renderer's filter chain: holds the one filter set on it. */
class GlInterface {
    var filter: ImageObjectFilterRender? = null
        private set

    fun setFilter(filter: ImageObjectFilterRender) {
        this.filter = filter
    }

    fun clearFilters() {
        filter = null
    }
}
