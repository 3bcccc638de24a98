/*
 * Shared base for screens: it wraps the context for Calligraphy fonts and lets the back key
 * dismiss a loading indicator or modal dialog first. It also ties EventBus, Facebook app event
 * logging, connectivity observing, update checks and the ad helper to the resume/pause cycle,
 * undoing in onPause what onResume set up.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common

import android.app.Activity
import android.content.Context
import android.view.KeyEvent

import com.facebook.appevents.AppEventsLogger

import de.greenrobot.event.EventBus

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.FBStampApplication
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.getFBStampApp
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.ad.AdHelper
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.closeModalDialog
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.hideLoadingIndicator
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.isShownLoadingIndicator
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.isShownModalDialog

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

abstract class BaseActivity : Activity() {
    private var isEventSubscriber = false
    /**
     * The lambda defers findViewById until the helper needs the view, since no content view exists
     * when the field is initialised.
     */
    private val adHelper = AdHelper({ id -> findViewById(id) })

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    @Suppress("MemberVisibilityCanPrivate")
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A loading indicator takes priority over a modal dialog, so one back press dismisses only
        // one of them.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isShownLoadingIndicator()) {
                hideLoadingIndicator()
                // Returning without calling super keeps the default back handling from starting,
                // so the activity stays open.
                return false
            }
            if (isShownModalDialog()) {
                closeModalDialog()
                return false
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()

        // Set by setNeedsSubscribeEvent(), which must run before onResume for registration to
        // happen on this resume.
        if (isEventSubscriber) {
            EventBus.getDefault().register(this)
        }

        AppEventsLogger.activateApp(this)

        // Skipped entirely when getFBStampApp() yields null; inside apply, this is the
        // application, so the activity is named with this@BaseActivity.
        getFBStampApp()?.apply {
            connectivityObserver.register(this@BaseActivity)
            appVersionChecker.checkForUpdates(this@BaseActivity)
        }
        adHelper.resume()
    }

    override fun onPause() {
        if (isEventSubscriber) {
            EventBus.getDefault().unregister(this)
        }

        AppEventsLogger.deactivateApp(this)

        getFBStampApp()?.apply {
            connectivityObserver.unregister(this@BaseActivity)
        }
        // Teardown happens before super.onPause(), mirroring onResume, which sets up after super.
        adHelper.pause()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        adHelper.destroy()
    }

    // -------------------------------------------------------------------------
    //
    //   Protected / Public Method
    //
    // -------------------------------------------------------------------------
    fun setNeedsSubscribeEvent() {
        isEventSubscriber = true
    }

    /**
     * Enables the helper's lifecycle forwarding; the ad is found only once a layout containing
     * R.id.adView is set.
     */
    @Suppress("MemberVisibilityCanPrivate", "LeakingThis")
    fun loadAd() = adHelper.load()
}
