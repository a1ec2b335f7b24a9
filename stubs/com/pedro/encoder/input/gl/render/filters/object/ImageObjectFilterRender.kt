// Stand-in for RootEncoder (not served by any registry here): the GL renderer is not rebuilt, so
// this filter only keeps the image and where and how it is to be drawn.
package com.pedro.encoder.input.gl.render.filters.`object`

import android.graphics.Bitmap

class ImageObjectFilterRender {
    var bitmap: Bitmap? = null
        private set
    var scaleX = 100f
        private set
    var scaleY = 100f
        private set
    var positionX = 0f
        private set
    var positionY = 0f
        private set
    var opacity = 1f
        private set

    fun setImage(image: Bitmap) {
        bitmap = image
    }

    /** Width and height in percent of the frame. */
    fun setScale(width: Float, height: Float) {
        scaleX = width
        scaleY = height
    }

    /** Top-left corner in percent of the frame. */
    fun setPosition(x: Float, y: Float) {
        positionX = x
        positionY = y
    }

    fun setAlpha(alpha: Float) {
        opacity = alpha
    }
}
