/*
 * Maps each stamp state to an Observable that loads that stamp's image through
 * StampImageOnSubscribe when it is subscribed.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.img_editor

import rx.Observable

internal class StampImageObservable(
        private val view: DecoView,
        private val imgLoader: DecoView.ImageLoader)
: (DecoView.StampState)->Observable<LoadResult>
{


    override operator fun invoke(state: DecoView.StampState): Observable<LoadResult>
            = Observable.create(StampImageOnSubscribe(
                view,
                imgLoader,
                state))


}
