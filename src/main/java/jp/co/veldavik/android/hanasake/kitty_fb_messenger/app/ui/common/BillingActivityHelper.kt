/*
 * Forwards theme purchase and restore to the activity when it is a BillingActivity, and otherwise
 * does nothing.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common

import android.app.Activity

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.models.Theme

fun Activity.purchaseTheme(theme : Theme) {
    (this as? BillingActivity)?.purchase(theme)
}
fun Activity.restoreThemes() {
    (this as? BillingActivity)?.restore()
}
