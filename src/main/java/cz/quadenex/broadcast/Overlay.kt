package cz.quadenex.broadcast

import android.graphics.Bitmap

/**
 * A bitmap drawn on top of the live video (a logo, a score bug, a webcam picture-in-picture).
 *
 * @param bitmap the image to draw.
 * @param rect where it sits, in percent of the output frame (see [OverlayRect]).
 * @param alpha overall opacity, must be within `0f..1f`. `1f` is fully opaque.
 */
public data class Overlay(
    val bitmap: Bitmap,
    val rect: OverlayRect,
    val alpha: Float = 1f,
) {
    init {
        require(alpha in 0f..1f) { "alpha must be within 0..1" }
    }
}
