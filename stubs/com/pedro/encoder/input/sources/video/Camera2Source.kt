// Stand-in for RootEncoder (not served by any registry here): a camera is a device, so this only
// keeps which side it faces.
package com.pedro.encoder.input.sources.video

import android.content.Context

class Camera2Source(context: Context) {
    var isFrontCamera = false
        private set

    fun switchCamera() {
        isFrontCamera = !isFrontCamera
    }
}
