/*
 * Builds the stamp editing toolbar: it inflates its layout into itself and wires a back button and
 * four control buttons to the currently assigned stamp state. The layering buttons call the stamp
 * state's one-level up and down methods, and the rotate buttons change its angle by a quarter of
 * pi. The stamp state and back handler are read on each click, so they can be set or replaced
 * after construction, and while either is null the matching taps do nothing.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.stamp_controller

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.children
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common.TabButton
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor.DecoView

class ImageEditorStampControllerView : RelativeLayout {

    constructor(ctx: Context) : super(ctx) {
        setup()
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        setup()
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {
        setup()
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(ctx, attrs, defStyleAttr, defStyleRes) {
        setup()
    }

    /**
     * Assigning a different stamp state points every control button at it without rewiring any
     * listeners.
     */
    var stampState: DecoView.StampState? = null

    var backButtonClickHandler: (() -> Unit)? = null

    private fun setup() {
        // Children are disabled so that the container itself receives the clicks
        val setupControlButton: (ViewGroup, () -> Unit) -> Unit = { btn, onClickHandler ->

            btn.children
                    .forEach { child ->

                        child.isEnabled = false

                        child.isClickable = false

                        child.isFocusable = false

                        child.isFocusableInTouchMode = false
                    }

            btn.setOnClickListener { onClickHandler() }
        }

        // With attachToRoot true, inflate returns this view itself, so root is this layout and the
        // lookups search the inflated children.
        LayoutInflater.from(context).inflate(R.layout.img_editor_stamp_controller, this, true)
                .let { root ->

                    root.findViewById<TabButton>(R.id.backBtn)
                            .setOnClickListener {
                                backButtonClickHandler?.invoke()
                            }

                    root.findViewById<RelativeLayout>(R.id.bringToFrontBtn)
                            .let { btn ->
                                setupControlButton(btn) {
                                    stampState?.bringOneLevelUp()
                                }
                            }

                    root.findViewById<RelativeLayout>(R.id.sendToBackBtn)
                            .let { btn ->
                                setupControlButton(btn) {
                                    stampState?.sendOneLevelDown()
                                }
                            }

                    root.findViewById<RelativeLayout>(R.id.rotateLeftBtn)
                            .let { btn ->
                                setupControlButton(btn) {
                                    // Each tap subtracts PI/4, about 0.785; starting from 0, two
                                    // taps give about -1.571, and eight taps change the angle by
                                    // 2*PI.
                                    stampState?.let { s ->
                                        s.angle -= Math.PI.toFloat() / 4
                                    }
                                }
                            }

                    root.findViewById<RelativeLayout>(R.id.rotateRightBtn)
                            .let { btn ->
                                setupControlButton(btn) {
                                    // Mirrors rotate-left by adding PI/4 per tap; the angle is
                                    // never wrapped here, so repeated taps keep raising it past
                                    // 2*PI.
                                    stampState?.let { s ->
                                        s.angle += Math.PI.toFloat() / 4
                                    }
                                }
                            }
                }
    }
}
