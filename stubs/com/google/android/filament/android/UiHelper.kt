// Stand-in for Filament's Android helpers (com.google.android.filament.android: UiHelper,
// TextureHelper), written for this project: only the members the app calls. Draws nothing.
package com.google.android.filament.android

import android.graphics.Bitmap
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.android.filament.Engine
import com.google.android.filament.Texture

/** Follows the SurfaceView's surface and reports it to the callback, as the real helper does. */
class UiHelper(val contextErrorPolicy: ContextErrorPolicy) {
    enum class ContextErrorPolicy { DONT_CHECK }

    interface RendererCallback {
        fun onNativeWindowChanged(surface: Surface)
        fun onDetachedFromSurface()
        fun onResized(width: Int, height: Int)
    }

    var renderCallback: RendererCallback? = null
    val swapChainFlags: Long = 0L
    var isReadyToRender = false
        private set
    private var view: SurfaceView? = null

    private val holderCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            renderCallback?.onNativeWindowChanged(holder.surface)
            isReadyToRender = true
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            renderCallback?.onResized(width, height)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            detachSurface()
        }
    }

    fun attachTo(view: SurfaceView) {
        this.view = view
        view.holder.addCallback(holderCallback)
        val surface = view.holder.surface
        if (surface != null && surface.isValid) {
            holderCallback.surfaceCreated(view.holder)
            holderCallback.surfaceChanged(view.holder, 0, view.width, view.height)
        }
    }

    fun detach() {
        detachSurface()
        view?.holder?.removeCallback(holderCallback)
        view = null
    }

    private fun detachSurface() {
        if (isReadyToRender) renderCallback?.onDetachedFromSurface()
        isReadyToRender = false
    }
}

object TextureHelper {
    /**
     * Does nothing in this stub, so the texture gets no pixels; Filament's TextureHelper uploads
     * the bitmap into the given level.
     */
    @JvmStatic
    fun setBitmap(engine: Engine, texture: Texture, level: Int, bitmap: Bitmap) {}
}
