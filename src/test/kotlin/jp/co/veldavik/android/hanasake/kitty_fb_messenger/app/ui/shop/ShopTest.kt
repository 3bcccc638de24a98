/*
 * Exercises the shop, the purchased-theme list and the top screen's shop button with Robolectric,
 * against a Realm database and BillingService. BillingService's accountPays flag and
 * putOwnedPurchase decide what the store reports, and reset clears them around every test.
 * Ownership is read straight from Realm through owns, and alerts are found through ShadowDialog,
 * so each test checks both what the screen says and what is stored. detail flattens the detail
 * pane into one list of strings so a whole pane compares in a single assertEquals.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.shop

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.example.android.trivialdrivesample.BillingService
import io.realm.Realm
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.DBManager
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities.OwnThemeEntity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities.ThemeEntity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.models.Price
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.repositories.ThemeRepository
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.purchased_theme_list.PurchasedThemeListActivity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.top.TopActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Runs only tasks already due on the main looper; delayed tasks need idleFor, as the shop-from-top
 * test uses.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** True when an alert with this message is showing (other dialogs, e.g. an update notice, may come on top). */
private fun Activity.alertShows(msgId: Int) = ShadowDialog.getShownDialogs()
    .any { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == getString(msgId) }

/**
 * Maps the product id to the theme's id, then asks DBManager; findFirst()!! throws if no theme
 * carries that product id.
 */
private fun owns(productId: String) = DBManager.hasTheme(
    Realm.getDefaultInstance().where(ThemeEntity::class.java).equalTo("productId", productId).findFirst()!!.id)

/**
 * Builds every row through adapter.getView with no recycled view, so titles come from the adapter
 * even for rows not laid out on screen.
 */
private fun ListView.titles() = (0 until adapter.count)
    .map { adapter.getView(it, null, this).findViewById<TextView>(R.id.themeTitleView).text.toString() }

/** The shop shows the themes, a theme is bought through the billing stand-in, purchases are restored. */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    @Before @After fun reset() = BillingService.reset()

    private fun openShop(): ShopActivity = Robolectric.buildActivity(ShopActivity::class.java).setup().get().also { idle() }

    /**
     * findViewHolderForAdapterPosition is null for rows that are not laid out, and the !! then
     * throws.
     */
    private fun Activity.select(position: Int) =
        findViewById<RecyclerView>(R.id.themeListView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    /**
     * Order is title, price, the button's "shown/enabled", then stamp count. For example, the
     * owned 70s theme gives "Hello Kitty 70’s", "Purchased", "false/true", "5".
     */
    private fun Activity.detail() = listOf(R.id.themeTitleView, R.id.themePriceView)
        .map { findViewById<TextView>(it).text.toString() } +
        findViewById<View>(R.id.downloadOrBuyBtn).let { "${it.isShown}/${it.isEnabled}" } +
        findViewById<RecyclerView>(R.id.stampListView).adapter!!.itemCount.toString()

    @Test
    fun shopFromTopListsThemesAtStorePricesAndUnpaidBuyFails() {
        val top = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        // Advances the looper clock 5 s so tasks TopActivity has delayed run before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        top.findViewById<View>(R.id.shopBtn).performClick()
        val shop = Robolectric.buildActivity(ShopActivity::class.java, shadowOf(top).nextStartedActivity).setup().get()
        idle()

        assertEquals(4, shop.findViewById<RecyclerView>(R.id.themeListView).adapter!!.itemCount)
        assertEquals(listOf("Hello Kitty 70’s", "Purchased", "false/true", "5"), shop.detail())
        val image = shop.findViewById<ImageView>(R.id.themeImageView)
        // Polls up to 100 times, sleeping 20 ms and idling 20 ms each round, because the image
        // arrives from another thread.
        repeat(100) { if (image.drawable == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) } }
        assertTrue(image.drawable != null)
        assertEquals(4, (shop.findViewById<RecyclerView>(R.id.stampListView).layoutManager as GridLayoutManager).spanCount)
        shop.select(1)
        assertEquals(listOf("Hello Kitty Everyday", "$0.99", "true/true", "25"), shop.detail())
        // After reset the account does not pay, so the purchase fails and the theme stays unowned.
        shop.findViewById<View>(R.id.downloadOrBuyBtn).performClick()
        idle()
        assertTrue(shop.alertShows(R.string.msg_theme_purchase_failure))
        assertFalse(owns("stickers.everyday"))
    }

    @Test
    fun buyingPaidOwnsThemeAndPurchasedListShowsIt() {
        val shop = openShop()
        shop.select(2)
        // Set after selection, so paying only affects this purchase.
        BillingService.accountPays = true
        shop.findViewById<View>(R.id.downloadOrBuyBtn).performClick()
        idle()
        assertTrue(shop.alertShows(R.string.msg_theme_purchase_success))
        assertTrue(owns("stickers.birthday"))
        assertEquals(listOf("Hello Kitty Birthday", "Purchased", "false/true", "25"), shop.detail())

        shop.findViewById<View>(R.id.purchasedBtn).performClick()
        val purchased = Robolectric.buildActivity(PurchasedThemeListActivity::class.java,
            shadowOf(shop).nextStartedActivity).setup().get()
        idle()
        // The list holds the 70s theme already owned at start, then the newly bought birthday
        // theme.
        assertEquals(listOf("Hello Kitty 70’s", "Hello Kitty Birthday"),
            purchased.findViewById<ListView>(R.id.purchasedThemeList).titles())
    }

    @Test
    fun freeThemeIsOwnedAtOnce() {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { realm.where(OwnThemeEntity::class.java).findAll().clear() }  // 70s: no product id
        val shop = openShop()
        // With no ownership rows, the 70s theme shows a zero price and an enabled button.
        assertEquals(listOf("Hello Kitty 70’s", Price.zero.localizedString, "true/true", "5"), shop.detail())
        shop.findViewById<View>(R.id.downloadOrBuyBtn).performClick()
        // Asserted without idle, so the success alert must appear within the click itself.
        assertTrue(shop.alertShows(R.string.msg_theme_purchase_success))
        assertEquals(1L, realm.where(OwnThemeEntity::class.java).count())
    }

    @Test
    fun buyingWhatTheStoreOrTheAppAlreadyOwns() {
        BillingService.accountPays = true
        val shop = openShop()
        shop.select(2)
        BillingService.putOwnedPurchase("stickers.birthday")  // bought elsewhere since the shop opened
        shop.findViewById<View>(R.id.downloadOrBuyBtn).performClick()
        idle()
        // The store already owns the theme, so the app asks to restore and stores nothing until
        // the user confirms.
        assertTrue(shop.alertShows(R.string.msg_theme_purchase_restore_confirm))
        assertFalse(owns("stickers.birthday"))
        // button1 is the alert's positive button, which confirms the restore.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        idle()
        assertTrue(shop.alertShows(R.string.msg_theme_purchase_restore_success))
        assertTrue(owns("stickers.birthday"))

        // Theme 0 is already owned in the app, so a direct purchase reports already-purchased.
        shop.purchase(ThemeRepository.allThemeRepository.themeAt(shop, 0))
        assertTrue(shop.alertShows(R.string.msg_theme_purchase_already_purchased))
    }

    @Test
    fun restoreSyncsOwnershipWithTheStore() {
        val activity = Robolectric.buildActivity(PurchasedThemeListActivity::class.java).setup().get()
        idle()
        val list = activity.findViewById<ListView>(R.id.purchasedThemeList)
        assertEquals(listOf("Hello Kitty 70’s"), list.titles())

        // Since the screen opened: birthday was bought elsewhere; lunch is owned here but not in the store.
        BillingService.putOwnedPurchase("stickers.birthday")
        // Lunch ownership is added only to Realm, not to the store.
        Realm.getDefaultInstance().executeTransaction { realm ->
            realm.copyToRealmOrUpdate(OwnThemeEntity(theme =
                realm.where(ThemeEntity::class.java).equalTo("productId", "stickers.lunch").findFirst()!!))
        }
        activity.findViewById<View>(R.id.restoreBtn).performClick()
        idle()

        // Restore makes Realm match the store: birthday gains an ownership row, lunch loses its
        // own, and the list follows.
        assertTrue(activity.alertShows(R.string.msg_theme_restore_success))
        assertTrue(owns("stickers.birthday"))
        assertFalse(owns("stickers.lunch"))
        assertEquals(listOf("Hello Kitty 70’s", "Hello Kitty Birthday"), list.titles())
    }
}
