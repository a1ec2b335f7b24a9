/*
 * Describes one output quality for the encoder. The three presets differ only in size and video
 * bitrate, and take frame rate, key frame spacing and every audio setting from the constructor
 * defaults, while default points at hd720.
 */
package cz.quadenex.broadcast

/**
 * Encoder settings for one output quality.
 *
 * @property videoBitrate / audioBitrate in bits per second.
 * @property keyframeIntervalSeconds time between two key frames.
 * @property sampleRate audio sample rate in Hz.
 */
public data class BroadcastProfile(
    val width: Int,
    val height: Int,
    val videoBitrate: Int,
    val fps: Int = 30,
    val keyframeIntervalSeconds: Int = 2,
    val sampleRate: Int = 44_100,
    val stereo: Boolean = true,
    val audioBitrate: Int = 128_000,
    val echoCanceler: Boolean = true,
    val noiseSuppressor: Boolean = true,
) {
    public companion object {
        /**
         * For example, 854x480 at 1.2 Mbit/s and 30 fps, with a key frame every 2 s.
         */
        public val sd: BroadcastProfile = BroadcastProfile(854, 480, 1_200_000)
        public val hd720: BroadcastProfile = BroadcastProfile(1280, 720, 2_500_000)
        public val hd1080: BroadcastProfile = BroadcastProfile(1920, 1080, 4_500_000)

        /** What the plugin falls back to when the web layer names no known profile. */
        public val default: BroadcastProfile = hd720
    }
}
