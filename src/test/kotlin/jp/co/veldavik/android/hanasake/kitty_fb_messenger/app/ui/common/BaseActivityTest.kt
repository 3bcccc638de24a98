/*
 * Checks two TopActivity behaviours: a connectivity broadcast reloading the banner ad only while
 * resumed, and the back key unwinding overlays one step per press.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.google.android.gms.ads.AdView
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.showLoadingIndicator
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.top.TopActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

/** On the top screen: the ad reloads on reconnect, and the back key. */
@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * Lazy, so each test builds its own activity on first use and first idles five seconds of
     * looper time.
     */
    private val controller by lazy { Robolectric.buildActivity(TopActivity::class.java).setup().also { idle(5) } }
    private val activity by lazy { controller.get() }

    @Test
    fun connectedBroadcastReloadsTheAdWhileResumed() {
        val ad = activity.findViewById<AdView>(R.id.adView)
        val connectivity = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Sets the active network to the given state, broadcasts the connectivity action, idles,
        // and returns the loaded-ad count.
        val change = { state: NetworkInfo.State ->
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name), ConnectivityManager.TYPE_WIFI, 0, true, state))
            activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            idle()
            ad.loadedAdCount
        }
        // One load at start. A disconnect adds none and a reconnect adds one.
        assertEquals(listOf(1, 1, 2), listOf(ad.loadedAdCount) + listOf(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED).map(change))
        controller.pause()
        // Once paused, a reconnect no longer reloads, so the count stays at 2.
        assertEquals(2, change(NetworkInfo.State.CONNECTED))
    }

    @Test
    fun backHidesLoadingIndicatorThenClosesDialogThenFinishes() {
        // Gives the loading indicator's visibility, the dialog background's visibility, then
        // whether the activity is finishing.
        val state = { listOf(R.id.loadingIndicator, R.id.dialogContainerBackground)
            .map { activity.findViewById<View>(it).visibility == View.VISIBLE } + activity.isFinishing }
        val back = {
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
            idle()
            state()
        }
        // Opens the picture dialog, then shows the loading indicator over it.
        activity.findViewById<View>(R.id.pictCreationBtn).performClick()
        activity.showLoadingIndicator()
        idle()
        assertEquals(listOf(true, true, false), state())
        // The first press hides only the indicator, the second closes the dialog and the third
        // finishes the activity.
        assertEquals(listOf(listOf(false, true, false), listOf(false, false, false), listOf(false, false, true)), List(3) { back() })
    }
}
