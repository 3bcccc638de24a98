package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.graphics.PointF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.bringOneLevelUp
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.sendOneLevelDown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Decorating the picture in the editor. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1000dp")
class DecorateTest {
    private lateinit var activity: ImageEditorActivity
    private lateinit var deco: DecoView

    private val stampViews get() = deco.stampViews

    @Before
    fun openEditor() {
        activity = buildEditor().setup().get()
        idleUntil()
        deco = activity.findViewById(R.id.decoView)
    }

    /** Dispatches a touch at points in DecoView's coordinates; raw coordinates are the screen's. */
    private fun touch(action: Int, vararg points: Pair<Float, Float>, downTime: Long = SystemClock.uptimeMillis()) {
        val screen = IntArray(2).also { deco.getLocationOnScreen(it) }
        val props = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first + screen[0]; y = points[it].second + screen[1] } }
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        event.offsetLocation(-screen[0].toFloat(), -screen[1].toFloat())
        deco.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun addStamps(vararg positions: Int) = activity.addStamps(*positions)

    /** Pixel position of a normalized location. */
    private fun px(location: Float, length: Int) = (location + 1) / 2 * length

    /** One finger, or two, down at the first step's points, moved through the steps and lifted: one step is a tap. */
    private fun gesture(vararg steps: List<Pair<Float, Float>>) {
        val downTime = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, steps[0][0], downTime = downTime)
        if (steps[0].size == 2) touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), *steps[0].toTypedArray(), downTime = downTime)
        steps.forEach { touch(MotionEvent.ACTION_MOVE, *it.toTypedArray(), downTime = downTime) }
        touch(MotionEvent.ACTION_UP, steps.last()[0], downTime = downTime)
        idleUntil()
    }

    @Test
    fun addSelectMoveRotateLayerAndDelete() {
        addStamps(0, 1)
        val (a, b) = stampViews
        assertEquals(listOf(false, true), stampViews.map { it.isActiveStamp })

        // Drag the second stamp 100 px to the left, then select the first one by tapping it.
        val (x, y) = px(0f, deco.width) to px(0f, deco.height)
        gesture(listOf(x to y), listOf(x - 100 to y))
        assertEquals(-100f / deco.width * 2, b.state.location.x, 1e-4f)
        assertEquals(0f, a.state.location.x)
        gesture(listOf(x to y))
        assertEquals(listOf(true, false), stampViews.map { it.isActiveStamp })

        // The controller rotates the selected stamp and brings it one level up.
        activity.findViewById<View>(R.id.rotateRightBtn).performClick()
        assertEquals(Math.PI.toFloat() / 4, a.state.angle, 1e-5f)
        activity.findViewById<View>(R.id.bringToFrontBtn).performClick()
        assertEquals(listOf(b, a), stampViews)

        // Select the other one and delete it.
        gesture(listOf(x - 100 to y))
        assertEquals(listOf(true, false), stampViews.map { it.isActiveStamp })
        deco.stampDeleteButton.performClick()
        idleUntil()
        assertEquals(listOf(a), stampViews)
    }

    @Test
    fun gesturesScaleAndRotateTheSelectedStamp() {
        addStamps(0)
        val state = stampViews[0].state
        val (cx, cy) = px(0f, deco.width) to px(0f, deco.height)

        // Dragging the edit button outward along its corner's diagonal doubles the size and keeps the angle.
        val corner = state.frame.left to state.frame.bottom
        gesture(listOf(corner), listOf(2 * corner.first - cx to 2 * corner.second - cy))
        assertEquals(2f, state.scale, 0.01f)
        assertEquals(0f, state.angle, 0.01f)

        // Two fingers turned by 90 degrees about the stamp add that angle in radians.
        val before = state.angle
        val start = listOf(cx - 20 to cy - 15, cx + 20 to cy + 15)
        gesture(start, start, listOf(cx + 15 to cy - 20, cx - 15 to cy + 20))
        assertEquals(before + Math.PI.toFloat() / 2, state.angle, 1e-4f)

        // A pinch to less than a quarter of the span stops at minStampScale.
        gesture(listOf(cx to cy, cx + 1600 to cy), listOf(cx to cy, cx + 1540 to cy), listOf(cx to cy, cx + 370 to cy))
        assertEquals(deco.minStampScale, state.scale)
    }

    @Test
    fun repeatedTapsCascadeAndABlankTapCopiesTheSelectedStamp() {
        addStamps(0, 0)
        gesture(listOf(60f to 60f))
        idleUntil(100) { stampViews.size == 3 }
        assertEquals(listOf(PointF(0f, 0f), PointF(0.05f, -0.05f), PointF(60f / deco.width * 2 - 1, 60f / deco.height * 2 - 1)),
            stampViews.map { it.state.location })
        assertTrue(stampViews.all { it.state.stamp === stampViews[0].state.stamp })
    }

    @Test
    fun layerOrderMovesOneStep() {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val (a, b, c, d) = List(4) { View(parent.context).also(parent::addView) }
        val order = { (0 until parent.childCount).map { parent.getChildAt(it) } }
        b.bringOneLevelUp()
        assertEquals(listOf(a, c, b, d), order())
        b.sendOneLevelDown()
        a.sendOneLevelDown()
        d.bringOneLevelUp()
        assertEquals(listOf(a, b, c, d), order())
    }
}
