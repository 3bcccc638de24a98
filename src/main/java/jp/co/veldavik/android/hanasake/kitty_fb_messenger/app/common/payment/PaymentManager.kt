/*
 * Wraps an IabHelper for in-app billing. onCreate builds the helper and runs its setup, and can
 * then query the inventory. requestPayment and requestRestore both go through setupIfNeeded first,
 * then start a purchase or query every product. A successful setup is remembered in
 * isCompletedSetup, so later calls skip startSetup. The hosting Activity must pass its
 * onActivityResult through handleActivityResult so the purchase listener fires. onDestroy disposes
 * of the helper and clears it, and every result arrives through a completion callback.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.payment

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.example.android.trivialdrivesample.IabHelper
import com.example.android.trivialdrivesample.IabResult
import com.example.android.trivialdrivesample.Inventory
import com.example.android.trivialdrivesample.Purchase

import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.util.Logger

class PaymentManager() {

    /**
     * Holds the productId that was asked for and the orderId of the Purchase the helper returned.
     */
    class PaymentResult(val productId: String, val orderId: String)
    enum class PaymentStatus { SUCCESS, FAILURE, ALREADY_OWNED, CANCELLED }

    companion object {
        /**
         * Passed to launchPurchaseFlow as the request code for the purchase activity.
         */
        val REQUEST_CODE: Int = 891329
        /**
         * These response codes are compared with IabResult.response to choose between CANCELLED
         * and ALREADY_OWNED.
         */
        val RESPONSE_CODE_USER_CANCELLED = 1
        val RESPONSE_CODE_IAB_USER_CANCELLED = -1005
        val RESPONSE_CODE_ITEM_ALREADY_OWNED = 7
    }

    /**
     * IABヘルパー.
     */
    private var iabHelper: IabHelper? = null

    /**
     * IABセットアップ完了状態フラグ.
     */
    private var isCompletedSetup = false

    /**
     * Logger.
     */
    private val logger = Logger(this.javaClass.simpleName)

    /**
     * 決済マネージャの初期化.（分離版；商品一覧の取得を決済開始時に別途実行する場合）
     */
    fun onCreate(ctx: Context, completion: (isSuccess: Boolean) -> Unit) {
        logger.d("Start setup payment manager in onCreate().")

        // Each call creates a new helper from the key built by IabPublicKeyBuilder and then starts
        // setup.
        iabHelper = IabHelper(ctx, IabPublicKeyBuilder().build())
        this.setupIfNeeded(completion)
    }

    /**
     * 決済マネージャの初期化 + 商品一覧の取得 .（統合版）
     */
    fun onCreate(ctx: Context, allProductIds: List<String>,
                 completion: (isSuccess: Boolean, inventory: Inventory?) -> Unit) {
        // The inventory query runs only after setup succeeds; a failed setup reports (false, null)
        // and skips the query.
        this.onCreate(ctx) { isSuccess ->
            if (isSuccess) {
                queryInventory(allProductIds, completion)
            }
            else {
                completion.invoke(false, null)
            }
        }
    }

    /**
     * 決済マネージャ終了処理.
     */
    fun onDestroy() {
        logger.d("Start dispose payment manager in onDestroy().")

        iabHelper?.dispose()
        iabHelper = null
    }

    /**
     * Activity上でonActivityResult()が発生した際にこのメソッドを経由して呼び出す.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false when there is no helper, so the caller can handle the result itself.
        return iabHelper?.handleActivityResult(requestCode, resultCode, data) ?: false
    }

    /**
     * 指定productIdの購入フローを開始.
     */
    fun requestPayment(activity: Activity, productId: String,
                       completion: (paymentStatus: PaymentStatus, result: PaymentResult?) -> Unit) {

        logger.d("Start request payment in requestPayment().")

        // 1. Step.1
        this.setupIfNeeded { isSuccess ->

            // 1-A. セットアップ失敗
            if (!isSuccess) {
                // The purchase flow is never started when setup fails.
                completion.invoke(PaymentStatus.FAILURE, null)
            }
            // 1-B. セットアップ成功
            else {

                // 1-B-1. IABヘルパーが（何らかの理由で）有効でなければ処理失敗
                val helper = iabHelper ?: run {
                    // This happens when the setup flag is still true but iabHelper is null, for
                    // example after onDestroy.
                    completion.invoke(PaymentStatus.FAILURE, null)
                    // Leaves only the setupIfNeeded lambda, so launchPurchaseFlow is not called.
                    return@setupIfNeeded
                }

                // 1-B-2. 決済フロー開始
                helper.launchPurchaseFlow(activity, productId, REQUEST_CODE,
                    object: IabHelper.OnIabPurchaseFinishedListener {

                        // 1-B-3. 決済フロー完了
                        override fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) {

                            logger.d("Request payment completed (success=${result.isSuccess}, code=${result.response}, msg=${result}).")

                            // 1-B-3-A. ユーザーキャンセル
                            val responseCode = result.response
                            // The checks run in order: cancel codes, then already owned, then a
                            // missing purchase. For example, response 7 gives ALREADY_OWNED even
                            // when purchase is null.
                            if ((responseCode == RESPONSE_CODE_USER_CANCELLED)
                                    || (responseCode == RESPONSE_CODE_IAB_USER_CANCELLED)) {
                                completion.invoke(PaymentStatus.CANCELLED, null)
                            }

                            // 1-B-3-B. 購入済の商品に対する決済試行
                            else if (responseCode == RESPONSE_CODE_ITEM_ALREADY_OWNED) {
                                completion.invoke(PaymentStatus.ALREADY_OWNED, null)
                            }

                            // 1-B-3-C. 「購入商品」が取得できなかった
                            else if (purchase == null) {
                                completion.invoke(PaymentStatus.FAILURE, null)
                            }

                            // 1-B-3-D. 正常フロー（成功/失敗はいずれかの状態に依る）
                            else {
                                // Success needs both a successful result and a matching sku. A
                                // successful result whose sku differs from productId gives
                                // FAILURE, but still carries the PaymentResult.
                                val isSuccess = (result.isSuccess && (purchase.sku == productId))
                                val paymentResult = PaymentResult(productId, purchase.orderId)
                                completion.invoke(if (isSuccess) PaymentStatus.SUCCESS
                                                  else PaymentStatus.FAILURE, paymentResult)
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * 復元を実行.
     *
     * @note セットアップ成功時は全商品の情報を取得して返し、失敗時はfalseとnullを返す.
     */
    fun requestRestore(completion: (isSuccess: Boolean, Inventory?) -> Unit) {
        this.setupIfNeeded { isSuccess ->

            if (isSuccess) {
                // A null list asks for the whole inventory instead of specific productIds.
                queryInventory(null, completion)
            }
            else {
                completion.invoke(false, null)
            }
        }
    }


    /**
     * 未完了であればIABのセットアップを実行.
     */
    private fun setupIfNeeded(completion: (isSuccess: Boolean) -> Unit) {
        // Once setup has succeeded, completion runs at once, inside the caller's call.
        if (isCompletedSetup) {
            completion.invoke(true)
        }

        else {
            // When iabHelper is null, startSetup is skipped and completion is not called.
            iabHelper?.startSetup(object: IabHelper.OnIabSetupFinishedListener {

                override fun onIabSetupFinished(result: IabResult) {

                    val isSuccess = result.isSuccess
                    logger.d("Setup completed (result=${isSuccess}).")

                    // Only a success is stored, so a failed setup is tried again on the next call.
                    isCompletedSetup = isSuccess
                    completion.invoke(isSuccess)
                }
            })
        }
    }

    /**
     * 指定の商品一覧（productId群）の情報を取得.
     *
     * @param allProductIds 取得対象とする商品一覧.（nullの場合は全商品が取得される）
     */
    private fun queryInventory(allProductIds: List<String>?, completion: (isSuccess: Boolean, Inventory?) ->  Unit) {
        // As in setupIfNeeded, a null helper means no query is made and completion is not called.
        iabHelper?.queryInventoryAsync(true, allProductIds,
            object: IabHelper.QueryInventoryFinishedListener {

                override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) {

                    val isSuccess = result.isSuccess
                    logger.d("Query inventory completed (result=${isSuccess}).")

                    // The inventory is passed on as received, so it may be null when the query
                    // fails.
                    completion.invoke(isSuccess, inventory)
                }
            }
        )
    }
}
