package cz.quadenex.broadcast

/** Connection lifecycle. */
public sealed interface BroadcastState {
    public data object Idle : BroadcastState

    /** Getting ready to connect. */
    public data object Preparing : BroadcastState

    /** Handshake in progress. */
    public data object Connecting : BroadcastState

    /** Pushing media. */
    public data object Live : BroadcastState

    /** Link dropped; retrying. */
    public data class Reconnecting(val attempt: Int, val reason: String) : BroadcastState

    /** The broadcast stopped with an error. */
    public data class Failed(val reason: String) : BroadcastState

    /** True while preparing, connecting, live or reconnecting. */
    public val isActive: Boolean
        get() = this is Preparing || this is Connecting || this is Live || this is Reconnecting
}
