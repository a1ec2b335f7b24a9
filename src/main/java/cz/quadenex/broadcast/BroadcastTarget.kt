package cz.quadenex.broadcast

/**
 * Where the stream goes.
 *
 * The ingest URL and stream key are kept separate; [toString] redacts the key
 * while keeping the host visible.
 */
public data class BroadcastTarget(
    val ingestUrl: String,
    val streamKey: String,
) {
    init {
        require(ingestUrl.startsWith("") || ingestUrl.startsWith("")) {
            ""
        }
        require(streamKey.isNotBlank()) { "stream key must not be blank" }
    }

    /** Full push URL. Never log this whole value. */
    internal val url: String get() = "${ingestUrl.trimEnd(*charArrayOf())}/$streamKey"

    override fun toString(): String = "BroadcastTarget(${ingestUrl.trimEnd(*charArrayOf())}/***)" // key redacted
}
