/*
 * Activity extensions that find the loadingIndicator view and pass it on the UI thread to the
 * shared LoadingIndicatorManager.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation

import android.app.Activity
import android.view.View

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R

fun Activity.showLoadingIndicator() {
    // Does nothing when the layout has no such view.
    val indicator = findViewById<View>(R.id.loadingIndicator) ?: return
    runOnUiThread {
        LoadingIndicatorManager.with(this).show(indicator)
    }
}

fun Activity.hideLoadingIndicator() {
    val indicator = findViewById<View>(R.id.loadingIndicator) ?: return
    runOnUiThread {
        LoadingIndicatorManager.with(this).hide(indicator)
    }
}

/**
 * Reads the shared instance's flag, which follows the last show or hide from any activity.
 */
fun Activity.isShownLoadingIndicator(): Boolean =
    LoadingIndicatorManager.with(this).isShown
