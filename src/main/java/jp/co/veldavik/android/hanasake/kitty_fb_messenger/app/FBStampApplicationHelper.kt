/*
 * Both helpers use a safe cast, so they return null instead of throwing when the application
 * object is not an FBStampApplication.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app

import android.app.Activity
import android.content.Context

fun Context.getFBStampApp(): FBStampApplication? =
    this.applicationContext as? FBStampApplication

fun Activity.getFBStampApp(): FBStampApplication? =
    this.application as? FBStampApplication
