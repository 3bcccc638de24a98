/*
 * Two extension functions fill an AlertDialog.Builder with a title, a message resource and one OK
 * button, then show the dialog at once. They differ only in the title, and they change the builder
 * they are called on.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget

import android.support.v7.app.AlertDialog
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R

inline fun AlertDialog.Builder.showInfo(msgId: Int, cancelable: Boolean = true, noinline onAgreement: () -> Unit = {}, noinline onCancel: () -> Unit = {}) {
    setTitle(R.string.info)
    setMessage(msgId)
    setCancelable(cancelable)

    setPositiveButton(R.string.ok, { dialog, which -> onAgreement() })

    // Pressing OK dismisses the dialog without cancelling it, so only onAgreement runs; onCancel
    // runs only on a cancel, which cannot come from back or an outside tap when cancelable is
    // false.
    setOnCancelListener { onCancel() }

    show()
}

inline fun AlertDialog.Builder.showError(msgId: Int, cancelable: Boolean = true, noinline onAgreement: () -> Unit = {}, noinline onCancel: () -> Unit = {}) {
    setTitle(R.string.error)
    setMessage(msgId)
    setCancelable(cancelable)

    setPositiveButton(R.string.ok, { dialog, which -> onAgreement() })

    setOnCancelListener { onCancel() }

    show()
}
