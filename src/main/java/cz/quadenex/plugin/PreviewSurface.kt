package cz.quadenex.plugin

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import com.getcapacitor.Bridge

/**
 * Owns the SurfaceView used for local-camera preview. It inserts a SurfaceView BELOW
 * the WebView and flips the WebView's background to transparent — the web app's UI
 * renders on top, the camera preview shows through.
 *
 * Callers get the SurfaceView via a callback once its holder reports the Surface as
 * created. The caller must call [detach] when done to restore the window background.
 */
class PreviewSurface(private val bridge: Bridge) {
  private var view: SurfaceView? = null
  private var savedWindowBackground: Drawable? = null

  /**
   * Attach the preview SurfaceView under the WebView. `onReady` fires once the Surface
   * inside has been created.
   */
  fun attach(onReady: (SurfaceView) -> Unit) {
    val existing = view
    if (existing != null) {
      // Already attached — report it right away only if its Surface is currently valid.
      if (existing.holder.surface.isValid) onReady(existing)
      // Returning here also keeps savedWindowBackground from being overwritten by the transparent
      // drawable set below.
      return
    }
    val webView = bridge.webView
    // Without a ViewGroup parent nothing is attached and onReady never fires.
    val parent = webView.parent as? ViewGroup ?: return
    val sv = SurfaceView(bridge.context)
    sv.layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    sv.holder.addCallback(object : SurfaceHolder.Callback {
      // Runs on every surfaceCreated, so onReady fires again whenever the Surface is recreated,
      // not just once.
      override fun surfaceCreated(holder: SurfaceHolder) { onReady(sv) }
      override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {}
      override fun surfaceDestroyed(holder: SurfaceHolder) {}
    })
    parent.addView(sv, 0) // bottom of z-order — web UI renders above
    view = sv

    // Web UI must be transparent for the surface below to show through, and the
    // window behind the WebView gets cleared too.
    webView.setBackgroundColor(Color.TRANSPARENT)
    val window = bridge.activity.window
    savedWindowBackground = window.decorView.background
    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
  }

  /** Remove the SurfaceView and restore the saved window background; the WebView stays transparent. */
  fun detach() {
    val sv = view ?: return
    // Cleared first so a later attach builds a fresh SurfaceView; a second detach returns early.
    view = null
    (sv.parent as? ViewGroup)?.removeView(sv)
    // If the original background was null nothing is restored, and the window stays transparent.
    savedWindowBackground?.let { bridge.activity.window.setBackgroundDrawable(it) }
    savedWindowBackground = null
  }
}
