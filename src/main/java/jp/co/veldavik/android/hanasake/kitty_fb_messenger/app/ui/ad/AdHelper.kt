/*
 * Starts the banner ad with AdView only after load() is first called, and gates resume, pause and
 * destroy on that. The view is looked up anew through viewFinder on each access, so a missing
 * adView makes every ad call do nothing. While resumed, the helper listens on EventBus and reloads
 * the ad when connectivity returns.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.ad

import android.view.View

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import de.greenrobot.event.EventBus

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.events.ConnectionStateChangeEvent

class AdHelper(
        private val viewFinder : (Int) -> View?) {
    private val adView : AdView?
        get() = viewFinder(R.id.adView) as AdView?
    var enabled = false
        private set

    fun load() {
        adView?.loadAd(AdRequest.Builder().build())
        enabled = true
    }

    /**
     * Registration lasts from resume() to pause(), so onEvent runs only while the host is in the
     * foreground.
     */
    fun resume() {
        EventBus.getDefault().register(this)
        if (enabled) {
            adView?.resume()
        }
    }

    fun pause() {
        EventBus.getDefault().unregister(this)
        if (enabled) {
            adView?.pause()
        }
    }

    fun destroy() {
        if (enabled) {
            adView?.destroy()
        }
    }
    fun onEvent(event: ConnectionStateChangeEvent) {
        // Only reloads an ad that was already requested once.
        if (enabled && event.isConnected) {
            load()
        }
    }
}
