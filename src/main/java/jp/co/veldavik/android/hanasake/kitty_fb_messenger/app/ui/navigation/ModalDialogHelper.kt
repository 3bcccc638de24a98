/*
 * Shows and hides a modal dialog that sits in the activity's dialogContainer above a dimming
 * background view. showModalDialog puts the fragment on the back stack, then waits for each view's
 * first layout to fade the background in and scale the container up from its centre.
 * closeModalDialog plays both animations in reverse and pops the back stack only when the
 * container shrink ends. The background's visibility is the shared state that isShownModalDialog
 * reads, so it is VISIBLE from show until the end of close.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation

import android.app.Activity
import android.app.Fragment
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R

/**
 * モーダルダイアログを表示する
 * @param dialogFragment 表示する DialogFragment
 */
fun Activity.showModalDialog(dialogFragment: Fragment) {
    val ft = fragmentManager.beginTransaction()

    // Putting the transaction on the back stack lets closeModalDialog remove the dialog with
    // popBackStack instead of a separate remove transaction.
    ft.addToBackStack(null)
    ft.setCustomAnimations(R.anim.no_anim, R.anim.no_anim)
    ft.replace(R.id.dialogContainer, dialogFragment).commit()

    val dialogContainerBackground = findViewById<View>(R.id.dialogContainerBackground)
    dialogContainerBackground?.let { background ->
        background.alpha = 0f
        background.visibility = View.VISIBLE
        // Returning true consumes every touch, so taps never reach the views underneath while the
        // dialog is up.
        background.setOnTouchListener { v, event -> true } // 背景をタッチさせないように

        background.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on first layout, so later layouts, a close among them, don't fade the
                // background in again.
                background.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The hardware layer is kept only for the fade and is dropped in the end action.
                background.setLayerType(View.LAYER_TYPE_HARDWARE, null)

                /**
                 * 背景アニメーション
                 */
                background.animate().alpha(1F).setDuration(100).setStartDelay(50).withEndAction {
                    background.setLayerType(View.LAYER_TYPE_NONE, null)
                }.start()
            }
        })

        /**
         * ダイアログコンテナアニメーション
         */
        val dialogContainer = findViewById<View>(R.id.dialogContainer)
        dialogContainer?.let { container ->
            container.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
                override fun onGlobalLayout() {
                    container.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // The pivot needs the measured size, which is why it is set in the layout
                    // callback; for a 600x400 container the pivot is 300,200.
                    container.pivotX = (container.width.toFloat() / 2)
                    container.pivotY = (container.height.toFloat() / 2)

                    playContainerAnimation()
                }

                fun playContainerAnimation() {
                    container.setLayerType(View.LAYER_TYPE_HARDWARE, null)

                    // Scaling starts at 10%, and OvershootInterpolator grows slightly past 1
                    // before it settles.
                    container.scaleX = 0.1F
                    container.scaleY = 0.1F

                    container.animate().scaleX(1F).scaleY(1F).setInterpolator(OvershootInterpolator()).setDuration(150).setStartDelay(30).withEndAction {
                        container.setLayerType(View.LAYER_TYPE_NONE, null)
                    }.start()
                }
            })
        }
    }
}

/**
 * モーダルダイアログを閉じる
 */
fun Activity.closeModalDialog() {
    val dialogContainerBackground = findViewById<View>(R.id.dialogContainerBackground)
    dialogContainerBackground?.let { background ->
        background.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        background.animate().alpha(0F).setDuration(200).withEndAction {
            background.setLayerType(View.LAYER_TYPE_NONE, null)
        }.start()
    }

    val dialogContainer = findViewById<View>(R.id.dialogContainer)
    dialogContainer?.let { container ->
        container.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // AnticipateInterpolator pulls slightly outward before it shrinks to 10%, mirroring the
        // opening animation.
        container.animate().scaleX(0.1F).scaleY(0.1F).setInterpolator(AnticipateInterpolator()).setDuration(150).withEndAction {
            container.setLayerType(View.LAYER_TYPE_NONE, null)

            // The background is hidden only after the shrink ends, so isShownModalDialog stays
            // true during the close and the fragment is popped once it can no longer be seen.
            dialogContainerBackground.visibility = View.INVISIBLE
            fragmentManager.popBackStack()
        }.start()
    }
}

/**
 * This returns false when the layout has no background view.
 */
fun Activity.isShownModalDialog() : Boolean =
        findViewById<View>(R.id.dialogContainerBackground)?.let {
            it.visibility == View.VISIBLE
        } ?: false
