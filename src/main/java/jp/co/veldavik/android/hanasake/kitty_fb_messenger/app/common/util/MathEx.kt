/*
 * Float versions of java.lang.Math functions: each widens its arguments to Double, calls Math, and
 * narrows the result back to Float. The private constructor blocks instances, so callers use the
 * companion members.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util

class MathEx private constructor() {

    companion object {

        fun toRadiansF(angdeg: Float) = Math.toRadians(angdeg.toDouble()).toFloat()
        fun toDegreesF(angrad: Float) = Math.toDegrees(angrad.toDouble()).toFloat()

        fun sinF(d: Float) = Math.sin(d.toDouble()).toFloat()
        fun cosF(d: Float) = Math.cos(d.toDouble()).toFloat()
        fun acosF(d: Float) = Math.acos(d.toDouble()).toFloat()
        fun atan2F(y: Float, x: Float) = Math.atan2(y.toDouble(), x.toDouble()).toFloat()
        fun powF(x: Float, y: Float) = Math.pow(x.toDouble(), y.toDouble()).toFloat()
        fun sqrtF(d: Float) = Math.sqrt(d.toDouble()).toFloat()

        /**
         * Euclidean distance between two points, e.g. (0,0) to (3,4) gives sqrt(9+16) = 5.
         */
        fun distanceF(fromX: Float, fromY: Float, toX: Float, toY: Float): Float {
            val dx = toX - fromX
            val dy = toY - fromY
            return sqrtF(powF(dx, 2f) + powF(dy, 2f))
        }
    }
}
