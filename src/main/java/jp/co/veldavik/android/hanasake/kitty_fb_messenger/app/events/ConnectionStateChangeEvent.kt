package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.events

/** ネットワーク接続状態の変化を通知するイベント */
class ConnectionStateChangeEvent(val isConnected: Boolean)
