// Stand-in for RootEncoder's stream client (not served by any registry here). It does the network
// part for real: a TCP connection to the url's host, packets of the prepared bitrates written at the
// prepared frame rate, counters, and reconnects. The packets carry no RTMP framing.
package com.pedro.library.rtmp

import android.os.Handler
import android.os.Looper
import com.pedro.common.ConnectChecker
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class StreamClient internal constructor(private val connectChecker: ConnectChecker) {
    internal var videoBitrate = 0
    internal var audioBitrate = 0
    internal var fps = 0
    internal var fpsListener: ((Double) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    private var retries = 0
    private var retriesLeft = 0
    private var bitrateFactor = 1f
    private var host = ""
    private var port = 0
    private var url = ""

    /** The connection of the current attempt; null once stopped or failed. */
    @Volatile private var socket: Socket? = null
    @Volatile internal var isStreaming = false
        private set

    private val bytesSend = AtomicLong()
    private val droppedVideoFrames = AtomicLong()
    private val droppedAudioFrames = AtomicLong()
    @Volatile private var rtt = -1
    @Volatile private var droppedPercent = 0f

    fun setReTries(reTries: Int) {
        retries = reTries
        retriesLeft = reTries
    }

    /** Weight of a new measurement in the reported bitrate (1 reports each second as measured). */
    fun setBitrateExponentialFactor(factor: Float) {
        bitrateFactor = factor
    }

    /** Uses one retry and connects again after [delayMs]; false once the retries are spent. */
    fun reTry(delayMs: Long, reason: String): Boolean {
        // This stub ignores reason; RootEncoder also declines to retry when the reason reports a
        // malformed endpoint.
        if (retriesLeft <= 0) return false
        retriesLeft--
        main.postDelayed({ if (isStreaming && socket == null) open() }, delayMs)
        return true
    }

    fun getBytesSend(): Long = bytesSend.get()
    fun getDroppedVideoFrames(): Long = droppedVideoFrames.get()
    fun getDroppedAudioFrames(): Long = droppedAudioFrames.get()

    /** Milliseconds the last TCP connect took, -1 before the first. */
    fun getRtt(): Int = rtt

    /** Whether more than [percent] of the frames of the last second were dropped. */
    fun hasCongestion(percent: Float): Boolean = droppedPercent > percent

    internal fun connect(host: String, port: Int, url: String) {
        this.host = host
        this.port = port
        this.url = url
        // Each stream gets the whole retry budget and fresh counters.
        retriesLeft = retries
        bytesSend.set(0)
        droppedVideoFrames.set(0)
        droppedAudioFrames.set(0)
        isStreaming = true
        open()
    }

    internal fun disconnect() {
        isStreaming = false
        socket?.close()
        socket = null
    }

    private fun open() {
        val attempt = Socket()
        socket = attempt
        thread(name = "StreamClient", isDaemon = true) { run(attempt) }
    }

    private fun run(attempt: Socket) {
        connectChecker.onConnectionStarted(url)
        try {
            val begin = System.nanoTime()
            attempt.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            rtt = ((System.nanoTime() - begin) / 1_000_000).toInt()
        } catch (e: IOException) {
            fail(attempt, "connect failed: ${e.message}")
            return
        }
        if (socket !== attempt) return
        // A link that comes back has the whole budget for its next drop.
        retriesLeft = retries
        connectChecker.onConnectionSuccess()
        try {
            send(attempt)
        } catch (e: IOException) {
            fail(attempt, "connection lost: ${e.message}")
        }
    }

    /** Reports once per attempt, and not at all after [disconnect]. */
    private fun fail(attempt: Socket, reason: String) {
        if (socket !== attempt) return
        socket = null
        attempt.close()
        connectChecker.onConnectionFailed(reason)
    }

    private fun send(attempt: Socket) {
        val out = attempt.getOutputStream()
        val interval = 1_000_000_000L / fps
        val video = ByteArray(maxOf(1, videoBitrate / 8 / fps))
        val audio = ByteArray(maxOf(1, audioBitrate / 8 / fps))
        var bitrate = 0L
        var due = System.nanoTime()
        var secondStart = due
        var sent = 0
        var dropped = 0L
        var bytes = 0L
        while (socket === attempt) {
            // A frame whose interval has passed before it could be written is dropped.
            val late = (System.nanoTime() - due) / interval
            if (late > 0) {
                dropped += late
                droppedVideoFrames.addAndGet(late)
                droppedAudioFrames.addAndGet(late)
                due += late * interval
            }
            out.write(video)
            out.write(audio)
            sent++
            bytes += video.size + audio.size
            bytesSend.addAndGet((video.size + audio.size).toLong())

            val now = System.nanoTime()
            if (now - secondStart >= 1_000_000_000L) {
                val measured = bytes * 8 * 1_000_000_000L / (now - secondStart)
                bitrate = if (bitrate == 0L) measured else (bitrate + bitrateFactor * (measured - bitrate)).toLong()
                droppedPercent = 100f * dropped / (sent + dropped)
                fpsListener?.invoke(sent.toDouble())
                connectChecker.onNewBitrate(bitrate)
                secondStart = now
                sent = 0
                dropped = 0
                bytes = 0
            }
            due += interval
            val wait = due - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 5_000
    }
}
