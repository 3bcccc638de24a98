/*
 * Decides whether a touch lands on a stamp bitmap drawn inside a rectangle: the point is mapped
 * into bitmap pixels, and any non-transparent pixel in the surrounding square counts as a hit.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.RectF
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.x
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.y

class StampHitTest(private val img: Bitmap) : (RectF, Float, Float) -> Boolean
{
    override fun invoke(rect: RectF, testX: Float, testY: Float): Boolean
    {
        // A 200px-wide bitmap drawn 100px wide gives scaleX 2, so a tap 10px right of the left
        // edge maps to pixel column 20.
        val scaleX = img.width / rect.width()
        val scaleY = img.height / rect.height()
        val alphaTestPoint = Point(((testX - rect.x) * scaleX).toInt(), ((testY - rect.y) * scaleY).toInt())
        // Collect the bitmap pixels within 30px of the test point in each direction
        val surroundPoints = (-30..30).fold(arrayListOf<Point>())
        { pointsAcc1, x ->
            (-30..30).fold(pointsAcc1)
            { pointsAcc2, y ->
                val targetX = alphaTestPoint.x + x
                val targetY = alphaTestPoint.y + y
                // Neighbours off the bitmap are skipped, since getPixel rejects out-of-range
                // coordinates.
                if (((0 until img.width).contains(targetX)) && ((0 until img.height).contains(targetY)))
                {
                    pointsAcc2.add(Point(targetX, targetY))
                }
                pointsAcc2
            }
        }
        val pointToAlpha = { p: Point -> Color.alpha(img.getPixel(p.x, p.y)) }
        return surroundPoints.any()
        { targetPoint -> pointToAlpha(targetPoint) > 0 }
    }
}
