/*
 * Extension functions that play a YoYo animation on a view and run a callback once it ends. Each
 * view helper builds a composer for one technique, sets its duration in milliseconds, attaches the
 * callback through withCompletion, then plays it on the receiver view.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget

import android.view.View
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.nineoldandroids.animation.Animator
import com.nineoldandroids.animation.AnimatorListenerAdapter

/**
 * The default completion is a no-op, so callers may omit it.
 */
fun View.fadeIn(duration: Long = 200L, completion: () -> Unit = {}) {
        YoYo.with(Techniques.FadeIn)
                .duration(duration)
                .withCompletion(completion)
                .playOn(this)
}

fun View.fadeOut(duration: Long = 200L, completion: () -> Unit = {}) {
        YoYo.with(Techniques.FadeOut)
                .duration(duration)
                .withCompletion(completion)
                .playOn(this)
}

fun View.bounceIn(duration: Long = 350L, completion: () -> Unit = {}) {
        YoYo.with(Techniques.BounceIn)
                .duration(duration)
                .withCompletion(completion)
                .playOn(this)
}

fun View.zoomOut(duration: Long = 250L, completion: () -> Unit = {}) {
        YoYo.with(Techniques.ZoomOut)
                .duration(duration)
                .withCompletion(completion)
                .playOn(this)
}

/**
 * Wraps the callback in a listener adapter that overrides only onAnimationEnd, so the start,
 * repeat and cancel events leave it uncalled.
 */
fun YoYo.AnimationComposer.withCompletion(completion: () -> Unit): YoYo.AnimationComposer =
        this.withListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                completion()
            }
        })
