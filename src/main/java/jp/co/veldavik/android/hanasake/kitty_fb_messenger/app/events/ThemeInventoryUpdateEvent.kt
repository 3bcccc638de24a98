package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.events

/** テーマインベントリが更新された事を通知するイベント */
class ThemeInventoryUpdateEvent
