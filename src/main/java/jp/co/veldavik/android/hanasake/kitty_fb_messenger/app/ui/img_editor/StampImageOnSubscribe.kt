/*
 * On subscription, it asks the image loader for the stamp's image URI using the view's context.
 * From inside the loader's callback, it emits one LoadResult and then completes.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import rx.Observable
import rx.Subscriber

internal class StampImageOnSubscribe(
        private val view: DecoView,
        private val imgLoader: DecoView.ImageLoader,
        private val state: DecoView.StampState)
: Observable.OnSubscribe<LoadResult>
{


    override fun call(subscriber: Subscriber<in LoadResult>)
            = with(view.context)
                {
                    // The callback's bitmap, possibly null, is forwarded as is, on whatever thread
                    // the loader calls back on.
                    imgLoader.load(this, state.stamp.imageUri)
                    {
                        subscriber.onNext(LoadResult(state, it))
                        subscriber.onCompleted()
                    }
                }


}
