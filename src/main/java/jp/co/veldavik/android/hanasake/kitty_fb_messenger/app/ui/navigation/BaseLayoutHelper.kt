/*
 * Swaps whatever fragment sits in the activity's contentContainer for the given one through a
 * fragment transaction.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation

import android.app.Activity
import android.app.Fragment

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R

fun Activity.attachContent(content: Fragment) {
    fragmentManager.beginTransaction()
        .replace(R.id.contentContainer, content)
        .commit()
}
