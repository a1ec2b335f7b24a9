package cz.quadenex.broadcast

/**
 * Point-in-time health snapshot.
 *
 * @property bitrateBps current bitrate in bits per second.
 * @property bytesSent total bytes sent.
 * @property droppedVideoFrames / droppedAudioFrames frames that were dropped.
 * @property rttMs round-trip time in milliseconds, `-1` if unknown yet.
 * @property uptimeSeconds time since the current live session started, in seconds.
 */
public data class BroadcastStats(
    val bitrateBps: Long = 0,
    val fps: Double = 0.0,
    val bytesSent: Long = 0,
    val droppedVideoFrames: Long = 0,
    val droppedAudioFrames: Long = 0,
    val rttMs: Int = -1,
    val congested: Boolean = false,
    val uptimeSeconds: Long = 0,
) {
    public val bitrateKbps: Int
        get() = (bitrateBps / 1000).toInt()
}
