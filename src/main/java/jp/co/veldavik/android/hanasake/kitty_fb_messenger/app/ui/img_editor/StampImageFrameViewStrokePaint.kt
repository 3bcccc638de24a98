/*
 * Gives a property reference to StampImageFrameView's strokePaint on each access.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

internal val StampImageFrameViewStrokePaint
    get() = DecoView.StampImageFrameView::strokePaint
