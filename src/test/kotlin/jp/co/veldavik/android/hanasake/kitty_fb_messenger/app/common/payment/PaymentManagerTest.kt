/*
 * Checks how PaymentManager turns purchase-flow results into a status and an order id. A
 * Robolectric shadow replaces IabHelper's launchPurchaseFlow with an immediate callback carrying a
 * preset result, so each requestPayment finishes inside pay.
 */
package jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.payment

import android.app.Activity
import com.example.android.trivialdrivesample.IabHelper
import com.example.android.trivialdrivesample.IabResult
import com.example.android.trivialdrivesample.Purchase
import jp.co.veldavik.android.hanasake.kitty_fb_messenger.app.common.payment.PaymentManager.PaymentStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Test-only stand-in answer for the purchase flow: results the billing stand-in never gives. */
@Implements(IabHelper::class)
class ShadowPurchaseFlow {
    /**
     * Shared by all shadow instances. It must be set before a flow launches, or the !! throws.
     */
    companion object { var answer: Pair<IabResult, Purchase?>? = null }

    @Implementation
    fun launchPurchaseFlow(act: Activity, sku: String, requestCode: Int, listener: IabHelper.OnIabPurchaseFinishedListener) =
        answer!!.let { listener.onIabPurchaseFinished(it.first, it.second) }
}

/**
 * The billing package must be instrumented for the shadow to apply to IabHelper.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPurchaseFlow::class], instrumentedPackages = ["com.example.android.trivialdrivesample"])
class PaymentManagerTest {

    @Test
    fun purchaseResultsMapToStatuses() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val manager = PaymentManager().apply { onCreate(activity) {} }
        fun pay(response: Int, purchase: Purchase?): Pair<PaymentStatus, String?> {
            ShadowPurchaseFlow.answer = IabResult(response, "") to purchase
            var got: Pair<PaymentStatus, String?>? = null
            manager.requestPayment(activity, "stickers.lunch") { status, result -> got = status to result?.orderId }
            // got is set synchronously by the shadow's callback. A flow that called back later
            // would make this throw.
            return got!!
        }
        val lunch = Purchase("stickers.lunch", "o1")
        // Responses 1 and -1005 cancel with no order id, and 7 gives ALREADY_OWNED. Response 0
        // succeeds only with a purchase of the requested SKU; with no purchase or another SKU it
        // fails, reporting that purchase's order id if there is one. Response 6 fails even with
        // the right purchase.
        assertEquals(PaymentStatus.CANCELLED to null, pay(1, lunch))
        assertEquals(PaymentStatus.CANCELLED to null, pay(-1005, null))
        assertEquals(PaymentStatus.ALREADY_OWNED to null, pay(7, null))
        assertEquals(PaymentStatus.FAILURE to null, pay(0, null))
        assertEquals(PaymentStatus.FAILURE to "o2", pay(0, Purchase("stickers.birthday", "o2")))
        assertEquals(PaymentStatus.FAILURE to "o1", pay(6, lunch))
        assertEquals(PaymentStatus.SUCCESS to "o1", pay(0, lunch))
    }
}
