/*
 * Fades a loading indicator view in and out and hides it on its own after a timeout taken from
 * resources. show cancels any pending timeout, fades the view to full opacity and schedules a
 * delayed hide; hide cancels that timeout and fades out, clearing isShown only when the fade ends.
 * One instance, made by with, holds the single timeoutTask and isShown for every caller.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation

import android.content.Context
import android.os.Handler
import android.view.View

import java.lang.ref.WeakReference

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R

class LoadingIndicatorManager private constructor(context: Context) {
    var isShown = false
        private set
    private var timeoutTask: Runnable? = null

    /**
     * Tied to the looper of the thread that first calls with; timeouts run there.
     */
    private val handler = Handler()
    private val ctx = context.applicationContext

    fun show(indicator: View) {
        // A timeout left from an earlier show would hide this one early.
        timeoutTask?.let { handler.removeCallbacks(it) }
        // Swallow touches so nothing behind the indicator reacts while it is shown
        indicator.setOnTouchListener { _, _ -> true }
        indicator.animate().cancel()
        // A view caught mid-fade-out keeps its current alpha and fades up from there.
        if (indicator.visibility != View.VISIBLE) {
            indicator.alpha = 0.0f
            indicator.visibility = View.VISIBLE
        }
        // The hardware layer lasts only for the fade; each end action drops it.
        indicator.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        indicator.animate().alpha(1.0f).setDuration(350L).withEndAction {
            indicator.setLayerType(View.LAYER_TYPE_NONE, null)
        }.start()
        // Weak reference so the pending timeout doesn't keep the view alive
        val weakIndicator = WeakReference(indicator)
        val task = Runnable {
            weakIndicator.get()?.let { hide(it) }
        }
        val timeoutSecond = ctx.resources.getInteger(R.integer.loading_indicator_timeout_time)
        // Seconds to milliseconds: a value of 5 posts the hide 5000 ms later.
        handler.postDelayed(task, timeoutSecond * 1000L)
        timeoutTask = task
        isShown = true
    }

    fun hide(indicator: View) {
        timeoutTask?.let {
            handler.removeCallbacks(it)
            timeoutTask = null
        }
        indicator.animate().cancel()
        if (indicator.visibility == View.VISIBLE) {
            indicator.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            indicator.animate().alpha(0.0f).setDuration(350L).withEndAction {
                indicator.setLayerType(View.LAYER_TYPE_NONE, null)
                indicator.visibility = View.INVISIBLE
                isShown = false
            }.start()
        } else {
            isShown = false
        }
    }

    companion object {
        private var instance: LoadingIndicatorManager? = null

        fun with(ctx: Context): LoadingIndicatorManager {
            if (instance == null) {
                // Later calls ignore their context and get this first instance.
                instance = LoadingIndicatorManager(ctx)
            }
            return instance!!
        }
    }
}
