// Stand-in for the in-app billing sample helper (IabHelper, IabResult, Inventory, Purchase,
// SkuDetails). A plain stand-in written for this project: no store, no network, no Play services.
@file:Suppress("UNUSED_PARAMETER")
package com.example.android.trivialdrivesample

import android.app.Activity
import android.content.Context
import android.content.Intent

/** Outcome of a billing call. Response 0 is success. */
class IabResult(val response: Int, val message: String) {
    val isSuccess: Boolean get() = response == IabHelper.BILLING_RESPONSE_RESULT_OK
    override fun toString(): String = "IabResult: $message (response: $response)"
}

class SkuDetails(val sku: String, val price: String)

class Purchase(val sku: String, val orderId: String)

/** Snapshot of owned purchases and known SKU details. */
class Inventory(skuDetails: Map<String, SkuDetails>, purchases: Map<String, Purchase>) {
    private val skuMap = LinkedHashMap(skuDetails)
    private val purchaseMap = LinkedHashMap(purchases)
    fun getSkuDetails(sku: String): SkuDetails? = skuMap[sku]
    fun hasPurchase(sku: String): Boolean = purchaseMap.containsKey(sku)
}

/**
 * The store's state. Its catalogue lists each product it is asked about at one placeholder price;
 * no owned purchases, the account does not pay. Only tests change it (make the account pay, put
 * owned purchases, reset).
 */
object BillingService {
    const val PLACEHOLDER_PRICE = "$0.99"
    val skuDetails: MutableMap<String, SkuDetails> = LinkedHashMap()
    val ownedPurchases: MutableMap<String, Purchase> = LinkedHashMap()
    var accountPays: Boolean = false
    private var nextOrder = 1

    fun putOwnedPurchase(sku: String, orderId: String = newOrderId()): Purchase =
        Purchase(sku, orderId).also { ownedPurchases[sku] = it }
    fun newOrderId(): String = "GPA.0000-0000-0000-" + (nextOrder++).toString().padStart(5, '0')
    fun reset() { skuDetails.clear(); ownedPurchases.clear(); accountPays = false; nextOrder = 1 }
}

class IabHelper(ctx: Context, base64PublicKey: String) {
    interface OnIabSetupFinishedListener { fun onIabSetupFinished(result: IabResult) }
    interface OnIabPurchaseFinishedListener { fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) }
    interface QueryInventoryFinishedListener { fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) }

    companion object {
        const val BILLING_RESPONSE_RESULT_OK = 0
        const val BILLING_RESPONSE_RESULT_ERROR = 6
        const val BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7
    }

    fun startSetup(listener: OnIabSetupFinishedListener) {
        listener.onIabSetupFinished(IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."))
    }

    fun dispose() {}

    /** No activity is ever launched, so no result belongs to this helper. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    fun launchPurchaseFlow(act: Activity, sku: String, requestCode: Int, listener: OnIabPurchaseFinishedListener) {
        val s = BillingService
        when {
            !s.accountPays -> listener.onIabPurchaseFinished(
                IabResult(BILLING_RESPONSE_RESULT_ERROR, "Payment declined"), null)
            s.ownedPurchases.containsKey(sku) -> listener.onIabPurchaseFinished(
                IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned"), null)
            else -> listener.onIabPurchaseFinished(
                IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), s.putOwnedPurchase(sku))
        }
    }

    fun queryInventoryAsync(querySkuDetails: Boolean, moreSkus: List<String>?, listener: QueryInventoryFinishedListener) {
        val s = BillingService
        val details = if (moreSkus == null) s.skuDetails.toMap()
                      else moreSkus.map { s.skuDetails.getOrPut(it) { SkuDetails(it, BillingService.PLACEHOLDER_PRICE) } }.associateBy { it.sku }
        listener.onQueryInventoryFinished(IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
            Inventory(details, s.ownedPurchases.toMap()))
    }
}
