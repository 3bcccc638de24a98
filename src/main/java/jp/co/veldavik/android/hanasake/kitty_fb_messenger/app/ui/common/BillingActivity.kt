/*
 * Connects a base activity to in-app billing and keeps Realm theme data in step with the store
 * inventory. On create it gathers every theme's product id and asks PaymentManager for the
 * inventory, which handleInventory uses to refresh prices and ownership. Purchase and restore go
 * through PaymentManager callbacks and then write OwnThemeEntity rows, either directly through
 * putThemeToInventory or in bulk through handleInventory. Both writers post EventBus events
 * afterwards. The paymentManager is started in onCreate, receives activity results in
 * onActivityResult, and is released in onDestroy.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.common

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import com.example.android.trivialdrivesample.Inventory
import de.greenrobot.event.EventBus
import io.realm.Realm
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.R
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.payment.PaymentManager
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.DBManager
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities.OwnThemeEntity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.db.entities.ThemeEntity
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.events.ThemeInventoryUpdateEvent
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.events.ThemeMasterUpdateEvent
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.models.Theme
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.repositories.ThemeRepository
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.hideLoadingIndicator
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.navigation.showLoadingIndicator
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.showError
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.ui.widget.showInfo
import java.util.Date

/**
 * Subclasses inherit purchase and restore. Theme definitions come from ThemeRepository, and
 * ownership comes from OwnThemeEntity rows in the default Realm.
 */
abstract class BillingActivity: BaseActivity() {
    /**
     * A single PaymentManager per activity instance, created with the activity and tied to its
     * lifecycle methods below.
     */
    private val paymentManager = PaymentManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val repository = ThemeRepository.allThemeRepository
        // Builds one entry per repository index and then drops null product ids. For example, 5
        // themes of which 2 have a null productId give a list of 3. Empty strings are kept.
        val productIds = Array(repository.count) { repository.themeAt(this, it).productId }.filterNotNull()
        showLoadingIndicator()
        // The indicator stays up until the callback runs. On failure the inventory is ignored, so
        // stored prices and ownership keep their previous values.
        paymentManager.onCreate(this, productIds) { success, inventory ->
            hideLoadingIndicator()

            //NOTE: 商品情報、課金の権利情報の取得に失敗するとiAPの機能は利用できない。その際は無視して良いだろう
            if (success && inventory != null) {
                handleInventory(inventory)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the payment connection after the base class has finished its own teardown.
        paymentManager.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // PaymentManager gets first look at every activity result. Only results it does not claim
        // reach the base class.
        if (!paymentManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    //
    // Purchase
    //

    fun purchase(theme: Theme) {
        // The checks run in order, so an owned theme gets the already-purchased message even if it
        // is not purchasable.
        if (theme.isHaving()) {
            AlertDialog.Builder(this).showError(R.string.msg_theme_purchase_already_purchased)
        } else if (!theme.canPurchase) {
            AlertDialog.Builder(this).showError(R.string.msg_error_system)
        } else {
            // Only a price whose isZero is true counts as free. A null price falls through to the
            // paid branch.
            if (theme.getPrice()?.isZero == true) {
                //NOTE: 無料の場合は、iAPを経由しない
                putThemeToInventory(theme)
                // Free themes are recorded with no orderId, so no duplicate-order check is made
                // for them.
                AlertDialog.Builder(this).showInfo(R.string.msg_theme_purchase_success)

            } else {
                theme.productId?.let {productId ->
                    if (!productId.isNullOrEmpty()) {
                        showLoadingIndicator()
                        paymentManager.requestPayment(this, productId) { status: PaymentManager.PaymentStatus, result: PaymentManager.PaymentResult? ->
                            hideLoadingIndicator()

                            when (status) {
                                PaymentManager.PaymentStatus.SUCCESS -> {
                                    // The returned productId must match the requested theme and an
                                    // orderId must be present before ownership is recorded. Any
                                    // other result is reported as a purchase failure.
                                    val isValidProductId = result?.productId == theme.productId
                                    val orderId = result?.orderId

                                    if (isValidProductId && orderId != null) {
                                        // Passing the orderId lets putThemeToInventory answer
                                        // AlreadyPurchased when the same order was already stored.
                                        putThemeToInventory(theme, orderId) { putInventoryResult ->
                                            when (putInventoryResult) {
                                                PutThemeToInventoryResult.Success -> {
                                                    AlertDialog.Builder(this).showInfo(R.string.msg_theme_purchase_success)
                                                }
                                                PutThemeToInventoryResult.AlreadyPurchased -> {
                                                    //NOTE: リストアの処理が完了しておらず、購入済の扱いになっていないと、このMethodでも購入済の扱いとはならない
                                                    AlertDialog.Builder(this).showError(R.string.msg_theme_purchase_already_purchased)
                                                }
                                            }
                                        }
                                    } else {
                                        AlertDialog.Builder(this).showError(R.string.msg_theme_purchase_failure)
                                    }
                                }
                                PaymentManager.PaymentStatus.ALREADY_OWNED -> {
                                    // Deferred so that ownership is written only after the user
                                    // confirms the dialog. With a null orderId, only
                                    // theme.isHaving decides whether the write happens.
                                    val restoreTheme = {
                                        //NOTE: OrderIdは存在しない想定
                                        putThemeToInventory(theme, null) { putInventoryResult ->
                                            when (putInventoryResult) {
                                                PutThemeToInventoryResult.Success -> {
                                                    AlertDialog.Builder(this).showInfo(R.string.msg_theme_purchase_restore_success)
                                                }
                                                PutThemeToInventoryResult.AlreadyPurchased -> {
                                                    //NOTE: リストアの処理が完了しておらず、購入済の扱いになっていないと、このMethodでも購入済の扱いとはならない
                                                    AlertDialog.Builder(this).showError(R.string.msg_error_system)
                                                }
                                            }
                                        }
                                    }
                                    //NOTE: 購入済だが、アプリケーションのInventoryには保有の扱いになっていない
                                    AlertDialog.Builder(this)
                                        .setTitle(R.string.info)
                                        .setMessage(R.string.msg_theme_purchase_restore_confirm)
                                        .setCancelable(true)
                                        .setPositiveButton(R.string.restore) { dialog, which -> restoreTheme() }
                                        .setNegativeButton(R.string.cancel, null)
                                        .show()
                                }
                                PaymentManager.PaymentStatus.FAILURE -> {
                                    AlertDialog.Builder(this).showError(R.string.msg_theme_purchase_failure)
                                }
                                // Cancellation only hides the indicator and shows no message.
                                PaymentManager.PaymentStatus.CANCELLED -> {
                                    //NOTE: Nop
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-queries the store inventory. On success it reruns handleInventory with a completion that
     * shows the restore message after the events are posted.
     */
    fun restore() {
        showLoadingIndicator()
        paymentManager.requestRestore { success, inventory ->
            hideLoadingIndicator()

            if (success && inventory != null) {
                handleInventory(inventory) {
                    AlertDialog.Builder(this).showInfo(R.string.msg_theme_restore_success)
                }
            } else {
                AlertDialog.Builder(this).showError(R.string.msg_theme_restore_failure)
            }
        }
    }

    /**
     * Walks every ThemeEntity in one transaction, refreshing the price fields and reconciling
     * ownership against the inventory. Both events and the completion run only after the
     * transaction block returns.
     */
    internal fun handleInventory(inventory: Inventory, completion: () -> Unit = {}) {
        val updatePrice = { realm: Realm, theme: ThemeEntity ->
            val productId = theme.productId
            if (productId?.isNullOrEmpty() == false) {
                val skuDetails = inventory.getSkuDetails(productId)
                val price = skuDetails?.price
                theme.localizedPriceString = price
                // A theme is purchasable only when the store returned a price. Missing SKU details
                // set the price to null and mark the theme unpurchasable.
                theme.canPurchase = price != null
                realm.copyToRealmOrUpdate(theme)
            }
        }
        // One timestamp is shared by every ownership row restored in this pass.
        val now = Date()
        val restoreIfNeeded = { realm: Realm, theme: ThemeEntity ->
            val productId = theme.productId
            if (productId?.isNullOrEmpty() == false) {
                val isHaving = DBManager.hasTheme(theme.id)
                val isPurchased = inventory.hasPurchase(productId)

                // If the store owns the theme but the app does not, a row with a null orderId is
                // added. If the app owns it but the store does not, the row is deleted. Matching
                // states are left alone, and themes without a product id are never touched.
                if (!isHaving && isPurchased) {
                    val ownTheme = OwnThemeEntity(createdAt = now, theme = theme, orderId = null)
                    realm.copyToRealmOrUpdate(ownTheme)

                } else if (isHaving && !isPurchased) {
                    //NOTE: 購入済だったがInventoryから購入済でなくなっているものは削除
                    val entity = Realm.getDefaultInstance().where(OwnThemeEntity::class.java)
                            .equalTo("theme.id", theme.id)
                            .findFirst()
                    // When no row is found, nothing is removed.
                    entity?.removeFromRealm()
                }
            }
        }
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                for (t in realm.where(ThemeEntity::class.java).findAll()) {
                    updatePrice(realm, t)
                    restoreIfNeeded(realm, t)
                }
            }
            //NOTE: 通知はここから行う
            EventBus.getDefault().post(ThemeMasterUpdateEvent())
            EventBus.getDefault().post(ThemeInventoryUpdateEvent())
            // The completion runs after both events have been posted and while the realm is still
            // open.
            completion()
        }
    }

    enum class PutThemeToInventoryResult {
        Success,
        AlreadyPurchased
    }
    /**
     * Ownership is written only when the orderId is not already stored and the theme is not
     * already owned. A null orderId skips the order check. If no ThemeEntity has the theme's id,
     * neither result is reported and the completion never runs.
     */
    internal fun putThemeToInventory(theme: Theme, orderId: String? = null, completion: (PutThemeToInventoryResult) -> Unit = {}) {
        val isOrderExisting = orderId?.let { existsOrder(it) } == true
        if (!isOrderExisting && !theme.isHaving()) {
            Realm.getDefaultInstance().use { realm ->
                realm.where(ThemeEntity::class.java).equalTo("id", theme.id).findFirst()?.let { t ->
                    realm.executeTransaction {
                        val ownTheme = OwnThemeEntity(createdAt = Date(), theme = t, orderId = orderId)
                        realm.copyToRealmOrUpdate(ownTheme)
                        // The event and the Success result are emitted inside the transaction
                        // block, so listeners and the completion run before the transaction
                        // returns.
                        EventBus.getDefault().post(ThemeInventoryUpdateEvent())
                        completion(PutThemeToInventoryResult.Success)
                    }
                }
            }
        } else {
            completion(PutThemeToInventoryResult.AlreadyPurchased)
        }
    }

    private fun existsOrder(orderId: String): Boolean {
        // Counts the rows carrying this orderId. Any count above zero means the order was already
        // recorded.
        return Realm.getDefaultInstance().use { it.where(OwnThemeEntity::class.java).equalTo("orderId", orderId).count() > 0 }
    }
}
