/*
 * Hosts an interactive 3D dream map on a SurfaceView. It owns a DreamMapRenderer and turns touches
 * into tap selection, double-tap focus, pinch zoom, one-finger orbit and multi-finger pan, and it
 * reports picks through onSelected. Payload, selection and active flag are mirrored in fields, so
 * when a Vulkan renderer reports failure an OpenGL one can replace it with that state reapplied.
 * Each renderer gets a generation number, and failure reports from a replaced renderer or after
 * close are dropped. Other failures go to onFailure.
 */
package com.meldelia.app.feature.dreamworld

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceView
import android.view.ViewConfiguration

class DreamMapSurface(
    context: Context,
    payload: DreamWorldRendererPayload,
    private val onSelected: (String?) -> Unit,
    private val onFailure: () -> Unit
) : SurfaceView(context) {

    /**
     * Null when construction threw or after close; every use goes through ?. so calls then do
     * nothing.
     */
    private var renderer: DreamMapRenderer?
    private var rendererGeneration = 0
    private var selectedId: String? = null
    private var currentPayload = payload
    private var active = false
    private var closed = false
    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    /**
     * Distance in pixels a finger must travel from its down point before a one-finger gesture
     * counts as a drag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    init {
        renderer = createRenderer(false)
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(event: MotionEvent): Boolean = true

        override fun onSingleTapUp(event: MotionEvent): Boolean {
            // A miss gives null, which clears the renderer's selection and reports null to the
            // listener.
            val node = renderer?.pick(event.x, event.y)
            renderer?.setSelected(node?.id)
            onSelected(node?.id)
            return true
        }

        override fun onDoubleTap(event: MotionEvent): Boolean {
            val node = renderer?.pick(event.x, event.y)
            if (node != null) {
                renderer?.focus(node.id)
                onSelected(node.id)
            }
            return true
        }
    })

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // scaleFactor is the span ratio since the previous scale event, so each call applies
            // one small step of zoom.
            renderer?.zoom(detector.scaleFactor)
            return true
        }
    })

    private fun createRenderer(forceOpenGl: Boolean): DreamMapRenderer? {
        // Bumping the counter before construction makes this renderer current and makes reports
        // from older ones stale.
        rendererGeneration += 1
        val generation = rendererGeneration
        val result = runCatching {
            DreamMapRenderer(
                context,
                this,
                currentPayload,
                forceOpenGl,
                { backend -> handleFailure(generation, backend) }
            )
        }
        result.onFailure {
            // The failure is posted rather than reported inline, and the check drops it if the
            // surface closed or another renderer replaced this one in the meantime.
            post {
                if (!closed && generation == rendererGeneration) onFailure()
            }
        }
        return result.getOrNull()
    }

    private fun handleFailure(generation: Int, backend: DreamMapBackend) {
        if (closed || generation != rendererGeneration) return
        // Only a Vulkan failure gets a retry; a failure from any other backend goes straight to
        // onFailure.
        if (backend != DreamMapBackend.Vulkan) {
            onFailure()
            return
        }
        // Vulkan failed: rebuild the renderer on OpenGL and restore its state.
        renderer?.close()
        renderer = createRenderer(true)
        // The new renderer is only handed the payload, so selection and the active flag are
        // replayed from the mirrored fields.
        renderer?.setSelected(selectedId)
        renderer?.setActive(active)
    }

    fun updatePayload(payload: DreamWorldRendererPayload) {
        // Kept so that a rebuilt renderer starts from the latest payload rather than the
        // constructor's.
        currentPayload = payload
        renderer?.updatePayload(payload)
    }

    fun setSelected(id: String?) {
        selectedId = id
        renderer?.setSelected(id)
    }

    fun focus(id: String) {
        renderer?.focus(id)
    }

    /**
     * Records the selection first, so a fallback renderer would restore it, then moves the camera
     * and notifies the listener.
     */
    fun selectNode(id: String) {
        setSelected(id)
        focus(id)
        onSelected(id)
    }

    fun reset() {
        renderer?.reset()
    }

    fun setActive(active: Boolean) {
        this.active = active
        renderer?.setActive(active)
    }

    fun close() {
        // Repeat calls return early, and the flag also silences pending posted failures and late
        // callbacks.
        if (closed) return
        closed = true
        renderer?.close()
        renderer = null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event before the manual tracking, and returning true keeps this
        // view receiving the rest of the gesture.
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                lastX = event.x
                lastY = event.y
                dragging = false
            }
            // A second finger counts as a drag at once, so panning needs no slop and lifting never
            // triggers a click.
            MotionEvent.ACTION_POINTER_DOWN -> {
                lastX = midpointX(event)
                lastY = midpointY(event)
                dragging = true
            }
            MotionEvent.ACTION_MOVE -> {
                val x = if (event.pointerCount > 1) midpointX(event) else event.x
                val y = if (event.pointerCount > 1) midpointY(event) else event.y
                val dx = x - lastX
                val dy = y - lastY
                // With touchSlop 8 and a down at (100,100), a move to (105,106) gives 25+36=61 <
                // 64, so no drag yet; (105,107) gives 74 and starts one.
                if (!dragging && hasExceededDragThreshold(downX, downY, x, y, touchSlop.toFloat())) {
                    dragging = true
                }
                if (dragging) {
                    // Two or more fingers pan by the midpoint of pointers 0 and 1; one finger
                    // orbits unless a pinch is still in progress.
                    if (event.pointerCount > 1) renderer?.pan(dx, dy)
                    else if (!scaleDetector.isInProgress) renderer?.orbit(dx, dy)
                }
                lastX = x
                lastY = y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Re-anchor to the pointers that stay down, so the next move's delta is not measured
                // from the old midpoint.
                val remaining = if (event.actionIndex == 0) 1 else 0
                if (event.pointerCount > 2) {
                    // With three pointers and index 1 lifting, remaining is 0 and second becomes
                    // 2, so the anchor is the midpoint of pointers 0 and 2.
                    val second = if (event.actionIndex == remaining + 1) remaining + 2 else remaining + 1
                    lastX = (event.getX(remaining) + event.getX(second)) / 2f
                    lastY = (event.getY(remaining) + event.getY(second)) / 2f
                } else {
                    lastX = event.getX(remaining)
                    lastY = event.getY(remaining)
                }
            }
            MotionEvent.ACTION_UP -> {
                // Only a gesture that never became a drag or pinch counts as a click.
                if (!dragging && !scaleDetector.isInProgress) performClick()
                dragging = false
            }
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private fun midpointX(event: MotionEvent): Float = (event.getX(0) + event.getX(1)) / 2f
    private fun midpointY(event: MotionEvent): Float = (event.getY(0) + event.getY(1)) / 2f
}
