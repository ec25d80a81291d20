/*
 * Runs BillingManager against two clients: Play's own BillingClient, which finds no billing
 * service here and reports BILLING_UNAVAILABLE, and TestBillingClient, which answers at once from
 * in-memory purchases and SKU details. A test swaps in the fake by assigning
 * mBillingManager.mBillingClient and then calls the manager. Results come back through the
 * client's listeners into the manager. From there they reach the engine's log (vvsJNI for a batch
 * of purchases, skdtJNI for SKU details) or a toast. The fake holds an acknowledgement until the
 * test calls acknowledge, so a test can check the state both before and after the service answers.
 */
package ca.belronor.billinggms

import android.app.Activity
import ca.belronor.engineLog
import ca.belronor.launch
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Purchases, with the real client (no billing service here) and with a test's own client. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * A new instance per test. It is only connected to a manager when a test assigns it.
     */
    private val activity = launch().get()
    private val client = TestBillingClient()

    @Test
    fun withoutTheBillingServiceNothingIsQueriedAndTheAppStaysUnpaid() {
        // With the billing service unavailable, BillingQuery must send neither purchases (vvsJNI)
        // nor product ids (mwsGetPidsJNI) to the engine.
        assertEquals(BillingResponseCode.BILLING_UNAVAILABLE, activity.mBillingManager.billingClientResponseCode)
        activity.BillingQuery()
        assertFalse(engineLog().any { it.startsWith("vvsJNI") || it.startsWith("mwsGetPidsJNI") })
    }

    @Test
    fun newPurchasesAreAcknowledgedBeforeTheBatchGoesToTheEnginesCheck() {
        // One purchase is already acknowledged and one is not. Only t2 needs acknowledging, and
        // the batch must wait for that answer.
        client.purchases[BillingClient.SkuType.INAPP] = listOf(purchase("gold", "t1", acknowledged = true))
        client.purchases[BillingClient.SkuType.SUBS] = listOf(purchase("silver", "t2", acknowledged = false))
        activity.mBillingManager.mBillingClient = client
        activity.mBillingManager.queryPurchases()
        // acknowledging keeps only the latest request, which names t2. The engine has not yet seen
        // any batch.
        assertEquals("t2", client.acknowledging!!.first.purchaseToken)
        assertFalse(engineLog().any { it.startsWith("vvsJNI") })

        // Answering OK marks t2 acknowledged in the client's store and calls the manager's
        // listener. Only then is the batch of two reported, with none verified by the engine.
        client.acknowledge()
        assertEquals("vvsJNI: 2 purchases, none verified", engineLog().single { it.startsWith("vvsJNI") })
        assertEquals(BillingResponseCode.OK, activity.mBillingManager.billingClientResponseCode)
    }

    @Test
    fun aPurchaseFlowStartsOnlyForMatchingDetailsOnceTheyHaveArrived() {
        activity.mBillingManager.mBillingClient = client
        // No SKU details have been fetched yet, so asking to buy gold launches no flow.
        activity.mBillingManager.initiatePurchaseFlow("gold")
        assertTrue(client.launched.isEmpty())

        activity.mBillingManager.queryPurchases()
        // queryPurchases also fetches SKU details, which reach the engine as JSON. Once they have
        // arrived, the gold request finds its details and launches exactly one flow.
        assertTrue(engineLog().single { it.startsWith("skdtJNI") }.contains("\"productId\":\"silver\""))
        activity.mBillingManager.initiatePurchaseFlow("gold")
        assertEquals(1, client.launched.size)
    }

    @Test
    fun consumeReportsTheTokenAndCode() {
        val consumed = ArrayList<Pair<String, Int>>()
        // A separate manager with its own listener. consumeAsync passes the token and the client's
        // response code to onConsumeFinished, so t9 comes back with OK.
        val manager = BillingManager(activity, object : BillingManager.BillingUpdatesListener {
            override fun onBillingClientSetupFinished() {}
            override fun onConsumeFinished(token: String, result: Int) { consumed += token to result }
        })
        manager.mBillingClient = client
        manager.consumeAsync("t9")
        assertEquals(listOf("t9" to BillingResponseCode.OK), consumed)
    }

    @Test
    fun anItemAlreadyOwnedToastsPendingOrStillInEffect() {
        val manager = activity.mBillingManager
        // With no pending purchase known, ITEM_ALREADY_OWNED toasts the order-in-effect message.
        // After an update carrying a purchase in state 4 (pending), the same code toasts the
        // pending message instead.
        manager.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        assertEquals("You have an order still in effect.", ShadowToast.getTextOfLatestToast())
        manager.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase("gold", "t3", state = 4)))
        manager.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        assertEquals("An order is pending. Please try again later.", ShadowToast.getTextOfLatestToast())
    }
}

/**
 * A BillingResult that carries only a response code.
 */
private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

/** purchaseState 0 is purchased and 4 pending, as in the Play billing service's JSON. */
private fun purchase(sku: String, token: String, acknowledged: Boolean = true, state: Int = 0) = Purchase(
    """{"productId":"$sku","purchaseToken":"$token","purchaseState":$state,"acknowledged":$acknowledged}""", "signature-$token")

/** A test's own connected BillingClient, holding purchases and SKU details. */
private class TestBillingClient : BillingClient() {
    // Purchases keyed by SKU type. A type with no entry queries as an empty list.
    val purchases = HashMap<String, List<Purchase>>()
    // Both entries are typed inapp, and querySkuDetailsAsync returns both whatever the params ask
    // for.
    val details = listOf(SkuDetails("""{"productId":"gold","type":"inapp"}"""), SkuDetails("""{"productId":"silver","type":"inapp"}"""))
    // The params of every launchBillingFlow call, so a test can count the flows started.
    val launched = ArrayList<BillingFlowParams>()
    // Only the latest acknowledgePurchase request. It is null until one arrives, and acknowledge
    // then fails on its !!.
    var acknowledging: Pair<AcknowledgePurchaseParams, AcknowledgePurchaseResponseListener>? = null

    /** The service answers the last acknowledgement: the purchase is held as acknowledged from then on. */
    fun acknowledge() {
        val (params, listener) = acknowledging!!
        // Rebuilds the matching purchase with "false" replaced by "true" in its JSON. This turns
        // "acknowledged":false into true, so a later query sees the purchase as acknowledged.
        purchases.replaceAll { _, list ->
            list.map { if (it.purchaseToken == params.purchaseToken) Purchase(it.originalJson.replace("false", "true"), it.signature) else it }
        }
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK))
    }

    // The connection finishes with OK inside the call itself, so setup completes before
    // startConnection returns.
    override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    override fun isFeatureSupported(feature: String) = result(BillingResponseCode.OK)
    override fun queryPurchases(type: String) = Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases[type].orEmpty().toMutableList())
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        acknowledging = params to listener
    }
    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details.toMutableList())
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        launched += params
        return result(BillingResponseCode.OK)
    }
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) =
        listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken)
    // Always ready and connected, and endConnection does nothing, so the connection never drops.
    override fun isReady() = true
    override fun getConnectionState() = ConnectionState.CONNECTED
    override fun endConnection() {}
    // These three throw NotImplementedError if any path reaches them.
    override fun launchPriceChangeConfirmationFlow(activity: Activity, params: PriceChangeFlowParams, listener: PriceChangeConfirmationListener) = TODO()
    override fun queryPurchaseHistoryAsync(type: String, listener: PurchaseHistoryResponseListener) = TODO()
    override fun queryPurchasesAsync(type: String, listener: PurchasesResponseListener) = TODO()
}
