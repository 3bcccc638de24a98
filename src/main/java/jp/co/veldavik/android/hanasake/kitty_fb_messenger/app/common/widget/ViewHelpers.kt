package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.MathEx
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Size
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.x
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.y

val View.size: Size<Int> get() = Size(width, height)
val View.sizeF: Size<Float> get() = Size(width.toFloat(), height.toFloat())
val View.center: PointF get() = PointF(x + width / 2, y + height / 2)
val View.rectF: RectF
    get() = RectF(x, y, x + width, y + height)
val View.boundsF: RectF
    get() = RectF(
        0f,
        0f,
        width.toFloat(),
        height.toFloat()
    )
val View.scaledRectF: RectF
    get() {
        val rw = width * scaleX
        val rh = height * scaleY
        // Scaling keeps the pivot fixed. For example, width 100, scaleX 2 and pivotX 50 give rw
        // 200 and rx = x - 50.
        val rx = x - (rw - width) * (pivotX / width)
        val ry = y - (rh - height) * (pivotY / height)
        return RectF(rx, ry, rx + rw, ry + rh)
    }

// Undoes the view's rotation around its pivot before testing the point against the scaled bounds.
fun View.pointInside(
        px: Float, py: Float,
        test: (rect: RectF, x: Float, y: Float) -> Boolean = { rect, x, y -> rect.contains(x, y) }
): Boolean {
    val rect = scaledRectF
    // This is the pivot's position in parent coordinates, which the rotation turns around.
    val axisX = rect.x + rect.width() * (pivotX / width)
    val axisY = rect.y + rect.height() * (pivotY / height)
    val ppx = px - axisX
    val ppy = py - axisY
    // The angle is negated so the point is rotated back by the view's rotation.
    val rad = -MathEx.toRadiansF(rotation)
    val inverseRotatedPx = MathEx.cosF(rad) * ppx - MathEx.sinF(rad) * ppy + axisX
    val inverseRotatedPy = MathEx.sinF(rad) * ppx + MathEx.cosF(rad) * ppy + axisY
    return test(rect, inverseRotatedPx, inverseRotatedPy)
}

/**
 * The list is built when read, so children added or removed later are not reflected.
 */
val ViewGroup.children: List<View>
    get() = (0 until childCount).map { getChildAt(it) }

fun View.bringOneLevelUp() {
    val parent = this.parent as? ViewGroup
    if (parent == null) return
    val index = parent.indexOfChild(this)
    if (index < parent.childCount - 1) {
        // Move this view to the front, then move every view that was above its next sibling back over it.
        parent.bringChildToFront(this)
        // For example, with children A,B,C,D and this view at index 1, the first call gives
        // A,C,D,B. One more call on D gives A,C,B,D.
        val countOfBringToFront = parent.childCount - index - 2
        for (i in 0 until countOfBringToFront) {
            parent.bringChildToFront(parent.getChildAt(index + 1))
        }
    }
}

fun View.sendOneLevelDown() {
    val parent = this.parent as? ViewGroup
    if (parent == null) return
    val index = parent.indexOfChild(this)
    if (index > 0) {
        // Move the previous sibling to the front, then move every view above this one back over it.
        parent.bringChildToFront(parent.getChildAt(index - 1))
        // For example, with A,B,C,D and this view at index 2, moving B gives A,C,D,B. One call on
        // D gives A,C,B,D.
        val countOfBringToFront = parent.childCount - index - 1
        for (i in 0 until countOfBringToFront) {
            parent.bringChildToFront(parent.getChildAt(index))
        }
    }
}

/**
 * Rounds to the nearest pixel: 1.5dp at density 2 gives 3.
 */
fun Float.dp2px(ctx: Context): Int = Math.round(this * ctx.resources.displayMetrics.density)
