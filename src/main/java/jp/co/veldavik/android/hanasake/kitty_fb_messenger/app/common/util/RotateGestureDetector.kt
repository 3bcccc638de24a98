/*
 * Turns two-finger touch events into rotation callbacks for a single handler. Move events give the
 * angle of the line from pointer 0 to pointer 1, measured against the first angle seen, plus the
 * midpoint of the two pointers. Any action other than down or move clears the saved state and
 * reports END, so the next gesture gets a new reference angle.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util

import android.view.MotionEvent

class RotateGestureDetector {

    private var prevX: Float = 0f
    private var prevY: Float = 0f
    private var prevAction: GestureAction? = null
    private var firstTan: Float? = null
    var rotateGestureHandler: ((view: MotionEvent, gestureAction: GestureAction, gestureState: GestureState?) -> Boolean)? = null

    companion object {
        /**
         * Multiplying radians by this factor (about 57.3) gives degrees.
         */
        internal val RADIAN_TO_DEGREES = 180.0f / Math.PI.toFloat()
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        // Events with any other pointer count are skipped but still reported as consumed.
        if (event.pointerCount != 2) return true

        var consumed = true

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                rotateGestureHandler?.invoke(event, GestureAction.BEGAN, null)
                prevAction = GestureAction.BEGAN
            }
            MotionEvent.ACTION_MOVE -> {
                val x = event.getX(1) - event.getX(0)
                val y = event.getY(1) - event.getY(0)
                val focusX = (event.getX(1) + event.getX(0)) * 0.5f
                val focusY = (event.getY(1) + event.getY(0)) * 0.5f

                val tan = Math.atan2(y.toDouble(), x.toDouble()).toFloat()

                // The first move only stores the offsets, so the handler is first called on the
                // second move.
                if (prevX != 0f && prevY != 0f) {
                    val action = if (prevAction != null) GestureAction.CHANGED else GestureAction.BEGAN
                    val degrees: Float
                    val mine = firstTan
                    if (mine != null) {
                        // For example, a reference of 0 rad and a current angle of π/2 give 90
                        // degrees; atan2 gives -π..π, so the result lies within -360..360.
                        val diff = tan - mine
                        degrees = diff * RADIAN_TO_DEGREES
                    } else {
                        // The first measured angle becomes the reference for later rotations
                        degrees = 0f
                        firstTan = tan
                    }
                    val gestureState = GestureState(
                        degrees = degrees,
                        focusX = focusX,
                        focusY = focusY
                    )
                    // With no handler set, the event counts as consumed.
                    consumed = rotateGestureHandler?.invoke(event, action, gestureState) ?: true
                    prevAction = GestureAction.CHANGED
                }

                prevX = x
                prevY = y
            }
            else -> {
                prevX = 0f
                prevY = 0f
                firstTan = null
                prevAction = null
                rotateGestureHandler?.invoke(event, GestureAction.END, null)
            }
        }
        return consumed
    }

    class GestureState(
        val degrees: Float,
        val focusX: Float,
        val focusY: Float
    )

    enum class GestureAction {
        BEGAN,
        CHANGED,
        END
    }
}
