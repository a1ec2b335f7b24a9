// Stand-in for RootEncoder (not served by any registry here): only what BroadcastEngine calls.
package com.pedro.common

/** Connection events of a stream, called from the stream's own thread. */
interface ConnectChecker {
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onNewBitrate(bitrate: Long)
    fun onDisconnect()
    fun onAuthError()
    fun onAuthSuccess()
}
