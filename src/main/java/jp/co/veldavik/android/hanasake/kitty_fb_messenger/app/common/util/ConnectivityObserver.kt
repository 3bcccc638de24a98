/*
 * Turns the platform's connectivity broadcasts into event-bus posts. register attaches the single
 * receiver to an activity for the connectivity action. Each broadcast then queries the
 * connectivity service and posts a connected flag on the default bus. unregister detaches the
 * receiver, so calls should come in register/unregister pairs.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import de.greenrobot.event.EventBus

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.events.ConnectionStateChangeEvent

/**
 * Posts ConnectionStateChangeEvent on every connectivity change while an activity is registered.
 */
class ConnectivityObserver {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network counts as disconnected, so subscribers always get a non-null flag.
            val isConnected = manager.activeNetworkInfo?.isConnected ?: false
            EventBus.getDefault().post(ConnectionStateChangeEvent(isConnected))
        }
    }

    fun register(activity: Activity) {
        activity.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun unregister(activity: Activity) {
        activity.unregisterReceiver(receiver)
    }
}
