/*
 * Base fragment that registers itself on EventBus between onResume and onPause, but only after
 * setNeedsSubscribeEvent() has opted it in.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common

import android.app.Fragment

import de.greenrobot.event.EventBus

@Suppress("LeakingThis")
abstract class BaseFragment : Fragment() {
    private var isEventSubscriber = false

    override fun onResume() {
        super.onResume()

        if (isEventSubscriber) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        if (isEventSubscriber) {
            EventBus.getDefault().unregister(this)
        }

        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    // -------------------------------------------------------------------------
    //
    //   Protected / Public Method
    //
    // -------------------------------------------------------------------------
    fun setNeedsSubscribeEvent() {
        // Takes effect at the next onResume; there is no way to opt back out.
        isEventSubscriber = true
    }
}
