/*
 * Shows the user's purchased themes in a list and offers a button that calls restoreThemes on the
 * hosting activity. onCreate calls setNeedsSubscribeEvent, and onEvent takes
 * ThemeInventoryUpdateEvent. The adapter is built lazily, attached once the view exists, and
 * redrawn on each resume and on each inventory update event.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.purchased_theme_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.events.ThemeInventoryUpdateEvent
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common.BaseFragment
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common.restoreThemes
import kotlinx.android.synthetic.main.fragment_purchased_theme_list.*

class PurchasedThemeListFragment : BaseFragment() {

    // Lazy, so the activity is read only on first use in onViewCreated, when the fragment is
    // already attached and activity is set.
    val adapter: PurchasedThemeListAdapter by lazy {
        PurchasedThemeListAdapter(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setNeedsSubscribeEvent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_purchased_theme_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        purchasedThemeList.adapter = adapter
        // The restore runs on the activity, not the fragment. Its result reaches this list through
        // the resume and event redraws below.
        restoreBtn.setOnClickListener { activity.restoreThemes() }
    }

    override fun onResume() {
        super.onResume()
        // Redraws in case the inventory changed while this fragment was not in front.
        adapter.notifyDataSetChanged()
    }

    fun onEvent(event: ThemeInventoryUpdateEvent) {
        adapter.notifyDataSetChanged()
    }

    companion object {
        fun newInstance(): PurchasedThemeListFragment = PurchasedThemeListFragment()
    }
}
