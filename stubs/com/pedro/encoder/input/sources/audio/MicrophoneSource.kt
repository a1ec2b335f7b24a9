// Stand-in for RootEncoder (not served by any registry here): a microphone is a device, so this
// only keeps whether it is muted.
package com.pedro.encoder.input.sources.audio

class MicrophoneSource {
    @Volatile
    var isMuted = false
        private set

    fun mute() {
        isMuted = true
    }

    fun unMute() {
        isMuted = false
    }
}
