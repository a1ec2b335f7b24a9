package cz.quadenex.broadcast

/**
 * Placement of an [Overlay] inside the output frame, expressed as a percentage of the frame.
 *
 * @param x left edge, percent of the frame width (`0`..`100`).
 * @param y top edge, percent of the frame height (`0`..`100`).
 * @param width percent of the frame width (`0`..`100`).
 * @param height percent of the frame height (`0`..`100`).
 */
public data class OverlayRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
) {
    init {
        require(x in 0f..100f && y in 0f..100f) { "position must be within 0..100 percent" }
        require(width in 0f..100f && height in 0f..100f) { "size must be within 0..100 percent" }
    }

    public companion object {
        /** The whole frame. */
        public val FullFrame: OverlayRect = OverlayRect(0f, 0f, 100f, 100f)

        /**
         * A square pinned to the top-right corner.
         *
         * @param marginPercent inset from the edges, in percent of the frame.
         * @param sizePercent edge length, in percent of the frame.
         */
        public fun corner(
            marginPercent: Float = 3f,
            sizePercent: Float = 20f,
        ): OverlayRect {
            return OverlayRect(100f - marginPercent - sizePercent, marginPercent, sizePercent, sizePercent)
        }
    }
}
