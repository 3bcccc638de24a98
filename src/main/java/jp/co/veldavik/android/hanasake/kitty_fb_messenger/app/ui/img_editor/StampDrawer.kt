/*
 * Draws a stamp bitmap onto a canvas inside the stamp's frame, scaled from view coordinates by
 * separate x and y factors and rotated about the frame's centre. Each call saves and restores the
 * canvas, so the rotation does not carry over to later stamps.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.MathEx
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.size
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.toBounds

internal class StampDrawer(
    private val canvas: Canvas,
    private val xScale: Float,
    private val yScale: Float)
: (DecoView.StampState, Bitmap)->Unit
{


    override operator fun invoke(state: DecoView.StampState, img: Bitmap)
    {
        canvas.save()
        // Example: a frame of 10,20,60,70 with xScale 2 and yScale 0.5 becomes 20,10,120,35.
        val scaledFrame = RectF(
                state.frame.left * xScale,
                state.frame.top * yScale,
                state.frame.right * xScale,
                state.frame.bottom * yScale)
        // MathEx.toDegreesF converts the angle to degrees, the unit Canvas.rotate takes.
        canvas.rotate(
                MathEx.toDegreesF(state.angle),
                scaledFrame.centerX(),
                scaledFrame.centerY())
        // The whole source bitmap is stretched into the scaled frame, and a null Paint draws with
        // default settings.
        canvas.drawBitmap(
                img,
                img.size.toBounds(),
                scaledFrame,
                null)
        canvas.restore()
    }


}
