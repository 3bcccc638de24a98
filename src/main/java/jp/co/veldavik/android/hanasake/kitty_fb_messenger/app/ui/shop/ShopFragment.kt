/*
 * Runs a shop screen: a grid of every theme from the repository, and below it a detail area for
 * one selected theme with its image, name, price label, a download-or-buy button and a four-column
 * stamp grid. Tapping a theme, the first display, resume and both event handlers all lead to
 * showThemeDetail, which stores the theme in selectedTheme and redraws every detail view. The
 * views are synthetic lookups into fragment_shop, so setup runs in onViewCreated, after the layout
 * is inflated.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.shop

import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.v7.widget.GridLayoutManager
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.squareup.picasso.Picasso

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.widget.dp2px
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.events.ThemeInventoryUpdateEvent
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.events.ThemeMasterUpdateEvent
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.models.Theme
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.repositories.ThemeRepository
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common.BaseFragment
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common.purchaseTheme
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.purchased_theme_list.PurchasedThemeListActivity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.GridSpacingItemDecoration
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.adapter.StampImageListAdapter
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.adapter.ThemeImageListAdapter
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.cell_generator.FixedAspectRatioImageListCellGenerator
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.image_list.cell_generator.SquareImageListCellGenerator

import kotlinx.android.synthetic.main.fragment_shop.*

class ShopFragment : BaseFragment() {
    // The theme the detail area last showed; it stays null only while the repository has no themes
    // and none has been tapped.
    private var selectedTheme: Theme? = null

    // Lazy because resources are read only once the fragment is attached; the value is in pixels
    // and is applied with COMPLEX_UNIT_PX, so it is not scaled a second time.
    private val priceTextSize: Float
            by lazy { resources.getDimensionPixelSize(R.dimen.shop_price_text_size).toFloat() }
    private val purchasedPriceTextSize: Float
            by lazy { resources.getDimensionPixelSize(R.dimen.shop_purchased_text_size).toFloat() }
    private val purchasedPriceText: String
            by lazy { resources.getString(R.string.purchased) }

    // This field and showBuyButton differ only in background selector, and both drive the single
    // downloadOrBuyBtn view.
    private val showDownloadButton =
            showButton(R.drawable.selector_btn_download)

    private val showBuyButton =
            showButton(R.drawable.selector_btn_buy)

    companion object {
        fun newInstance() = ShopFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setNeedsSubscribeEvent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shop, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupThemeList()

        setupStampList()
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the selected theme and redraws the list, so both show any changes made while
        // the fragment was paused.
        updateSelectedTheme()
        themeList.adapter?.notifyDataSetChanged()
    }

    fun onEvent(@Suppress("UNUSED_PARAMETER") event: ThemeMasterUpdateEvent) {
        updateSelectedTheme()

        themeList.adapter?.notifyDataSetChanged()
    }

    fun onEvent(@Suppress("UNUSED_PARAMETER") event: ThemeInventoryUpdateEvent) {
        // Redraws the detail for the current theme without calling update on it, so only the price
        // label and button follow the new ownership state.
        selectedTheme?.let { showThemeDetail(it) }
    }

    private fun updateSelectedTheme() {
        selectedTheme?.let {
            it.update(activity)

            showThemeDetail(it)
        }
    }

    private fun setupThemeList() {
        val themeRepository = ThemeRepository.allThemeRepository

        val cellGenerator = SquareImageListCellGenerator()
        val themeImageListAdapter =
                ThemeImageListAdapter(activity, themeRepository, cellGenerator)
        themeImageListAdapter.themeClickHandler = { theme -> showThemeDetail(theme) }

        themeList.adapter = themeImageListAdapter

        themeList.purchasedButtonClickHandler = { PurchasedThemeListActivity.start(activity) }

        // Preselects the first theme so the detail area starts filled; with an empty repository
        // the detail views keep their layout defaults.
        if (themeRepository.count > 0) {
            showThemeDetail(themeRepository.themeAt(activity, 0))
        }
    }

    private fun setupStampList() {
        val spanCount = 4

        val spacing = 12.0f.dp2px(activity)

        stampListView.layoutManager = GridLayoutManager(activity, spanCount)
        stampListView.addItemDecoration(GridSpacingItemDecoration(spacing, spanCount))
    }

    private fun showThemeDetail(theme: Theme) {
        selectedTheme = theme

        Picasso.with(activity).load(theme.imageUri).fit().centerInside().into(themeImageView)

        themeTitleView.text = theme.name.defaultLocaleString

        // Three price label cases: an owned theme shows the purchased text left-aligned, a
        // purchasable one shows its localized price centred, and any other theme is cleared while
        // keeping its earlier size and gravity.
        if (theme.isHaving()) {
            themePriceView.text = purchasedPriceText
            themePriceView.setTextSize(TypedValue.COMPLEX_UNIT_PX ,purchasedPriceTextSize)
            themePriceView.gravity = Gravity.LEFT
        } else if (theme.canPurchase) {
            themePriceView.text = theme.getPrice()?.localizedString
            themePriceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceTextSize)
            themePriceView.gravity = Gravity.CENTER
        } else {
            themePriceView.text = null
        }

        // An owned theme hides the button; a theme that cannot be bought or has no price shows a
        // disabled buy button; a zero price shows an enabled download button and any other price
        // an enabled buy button, and both enabled buttons call purchaseTheme.
        if (theme.isHaving()) {
            hideDownloadOrBuyButton()
        } else if (!theme.canPurchase) {
            showBuyButton(false, null)
        } else {
            val price = theme.getPrice()
            if (price != null) {
                if (price.isZero) {
                    showDownloadButton(true, { activity.purchaseTheme(theme) })
                } else {
                    showBuyButton(true, { activity.purchaseTheme(theme) })
                }
            } else {
                showBuyButton(false, null)
            }
        }

        // A new stamp adapter is built for each theme shown, because the stamps depend on the
        // theme.
        val cellGenerator = FixedAspectRatioImageListCellGenerator(103.0f, 83.0f)
        val stampListAdapter = StampImageListAdapter(activity, theme, cellGenerator)
        // Passing true makes RecyclerView discard the views it holds from the old adapter instead
        // of reusing them for the new theme.
        stampListView.swapAdapter(stampListAdapter, true)
    }

    // The selector is captured in the returned closure; each call replaces the click listener, and
    // a null handler leaves a listener that does nothing.
    private fun showButton(@DrawableRes selectorId: Int): (Boolean, (() -> Unit)?) -> Unit {
        return { isEnabled: Boolean, onClickListener: (() -> Unit)? ->
            downloadOrBuyBtn.setBackgroundResource(selectorId)
            downloadOrBuyBtn.isEnabled = isEnabled
            downloadOrBuyBtn.visibility = View.VISIBLE
            downloadOrBuyBtn.setOnClickListener {
                onClickListener?.invoke()
            }
        }
    }

    private fun hideDownloadOrBuyButton() {
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // switching between owned and unowned themes.
        downloadOrBuyBtn.visibility = View.INVISIBLE
    }
}
