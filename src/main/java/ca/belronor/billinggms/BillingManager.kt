/*
 * Wraps a Play Billing client for one activity. Building it starts the service connection; once
 * setup succeeds, it tells the listener and queries owned in-app and subscription purchases. Query
 * results and live purchase updates both go through onPurchasesUpdated, which acknowledges new
 * purchases, tracks a pending flag and otherwise hands purchase JSON and signatures to native
 * code. After each query, product ids from native code are looked up and their details passed back
 * to native code. Every client request is wrapped in a Runnable and sent through
 * executeServiceRequest, which runs it at once or reconnects first.
 */
package ca.belronor.billinggms

import android.app.Activity
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

class BillingManager(private val mActivity: Activity,
                     private val mBillingUpdatesListener: BillingManager.BillingUpdatesListener)
    : PurchasesUpdatedListener  {

    /**
     * Set only by the connection callbacks, and read by executeServiceRequest to decide whether to
     * run a request now or reconnect first.
     */
    private var mIsServiceConnected: Boolean = false
    /**
     * This object is registered as the purchase listener, so results of a launched purchase flow
     * arrive in onPurchasesUpdated.
     */
    internal var mBillingClient: BillingClient = BillingClient.newBuilder(mActivity)
                                            .enablePendingPurchases()
                                            .setListener(this)
                                            .build()
    /**
     * Set true by a PENDING purchase and false by a PURCHASED one, so the last such purchase
     * processed decides the value.
     */
    private var pending: Boolean = false
    private val mPurchases = ArrayList<Purchase>()
    /**
     * Stays -1 until the first setup callback, then holds that callback's code even when setup
     * failed; callers compare it with OK before querying.
     */
    var billingClientResponseCode = -1

    /**
     * Assigned only on a successful, non-empty details response; skuDetailsValid guards every read
     * so this lateinit property is never read while unset.
     */
    private lateinit var skuDetails: List<SkuDetails>
    private var skuDetailsValid = false

    /**
     * Strings that cross this native boundary use the ESC character as their separator.
     */
    private external fun mwsGetPidsJNI(): String
    private external fun vvsJNI(purchases: String)
    private external fun skdtJNI(skuDetailsList: String)

    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()
        fun onConsumeFinished(token: String, result: Int)
    }

    private var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener

    /**
     * Connection setup is asynchronous, and this Runnable runs only when setup reports OK.
     */
    init
    {
        // Start the setup
        startServiceConnection(object: Runnable {
            override fun run() {
                mBillingUpdatesListener.onBillingClientSetupFinished()
                queryPurchases()
            }
        })

        // Set up the acknowledgement listener
        acknowledgePurchaseResponseListener = object: AcknowledgePurchaseResponseListener {
            // Only a successful acknowledgement triggers the re-query; on failure, nothing else
            // happens here.
            override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                if( billingResult.responseCode == BillingResponseCode.OK) {
                    // Query purchases to get updated status
                    queryPurchases()
                }
            }
        }
    }

    private fun querySkuDetails() {
        // Product ids come from native code, separated by ESC characters
        val skuList = mwsGetPidsJNI().split("\u001B").dropLastWhile { it.isEmpty() }
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, object :SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, list: MutableList<SkuDetails>?) {
                // An empty or failed response leaves any earlier details and the valid flag
                // unchanged.
                if (billingResult.responseCode == BillingResponseCode.OK && list != null && list.size > 0) {
                    skuDetails = list

                    var skuDetailsList = ""
                    // Add each SKU found to the system
                    for (details : SkuDetails in skuDetails) {
                        // Each entry is followed by ESC, so two products give "d1<ESC>d2<ESC>".
                        skuDetailsList += details.toString() + "\u001B"
                    }
                    skdtJNI(skuDetailsList)
                    // From here on, initiatePurchaseFlow can launch purchases.
                    skuDetailsValid = true
                }
            }
        })
    }



    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Cleared as soon as any purchase in the batch needs acknowledging. The whole batch is
        // then not sent to native code here; the acknowledgement's re-query delivers it again with
        // updated status.
        var handleCheckPurchases = true

        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                if (purchases != null) {
                    var purchasesToCheck = ""

                    for (purchase in purchases) {
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            if (!purchase.isAcknowledged) { // Item has been purchased
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                mBillingClient.acknowledgePurchase(
                                    acknowledgePurchaseParams.build(),
                                    acknowledgePurchaseResponseListener
                                )

                                handleCheckPurchases = false
                            }
                            // Runs for every PURCHASED item, whether or not it was already
                            // acknowledged.
                            pending = false
                        }

                        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                            pending = true
                        }

                        // Set up the vvs stream to check the purchases
                        purchasesToCheck += purchase.originalJson + "\u001B" + purchase.signature + "\u001B"
                    }

                    // Pass purchases on to native code for checking if there are no new purchases
                    if (handleCheckPurchases) {
                        vvsJNI(purchasesToCheck)
                    }
                }
            }

            // No native check or acknowledgement happens for this code, and other response codes
            // are ignored entirely.
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                var stringid: Int
                // Because pending reflects the last batch processed, a pending purchase seen
                // earlier selects the try-later message.
                if (pending) {
                    stringid = R.string.an_order_is_pending_please_try_again_later
                } else {
                    stringid = R.string.you_have_an_order_still_in_effect
                }
                val toast = Toast.makeText(mActivity, stringid, Toast.LENGTH_SHORT)
                toast.show()
            }
        }

    }

    /**
     * Does nothing until SKU details have loaded. The flow launches for every details entry whose
     * raw JSON contains skuId as a substring.
     */
    fun initiatePurchaseFlow(skuId: String) {
        if (skuDetailsValid) {
            val purchaseFlowRequest = Runnable {
                for (details in skuDetails) {
                    val s = details.originalJson
                    if (s.contains(skuId)) {
                        val mPurchaseParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(details)
                            .build()
                        mBillingClient.launchBillingFlow(mActivity, mPurchaseParams)
                    }
                }
            }

            executeServiceRequest(purchaseFlowRequest)
        }
    }

    /**
     * The client call is wrapped so it waits on, or triggers, the service connection through
     * executeServiceRequest.
     */
    private fun querySkuDetailsAsync(@BillingClient.SkuType itemType: String,
                                     skuList: List<String>,
                                     listener: SkuDetailsResponseListener) {
        val querySkuDetailsRequest = Runnable {
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(itemType)
            mBillingClient.querySkuDetailsAsync(params.build(),
                object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
                        listener.onSkuDetailsResponse(billingResult, skuDetailsList)
                    }
                })
        }
        executeServiceRequest(querySkuDetailsRequest)
    }

    fun consumeAsync(purchaseToken: String) {

        // The token and result code are only forwarded to the updates listener; no local state
        // changes.
        val onConsumeListener = ConsumeResponseListener { billingResult, pToken ->
            mBillingUpdatesListener.onConsumeFinished(pToken, billingResult.responseCode)
        }

        val consumeRequest = Runnable {
            val consumeParams =
                ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build()
            mBillingClient.consumeAsync(consumeParams, onConsumeListener)
        }
        executeServiceRequest(consumeRequest)
    }

    private fun onQueryPurchasesFinished(result: Purchase.PurchasesResult) {
        // A non-OK result skips the purchase update, but SKU details are still queried below, so
        // the product list is loaded after every purchase query.
        if (result.responseCode == BillingResponseCode.OK) {
            val billingResult = result.billingResult
            onPurchasesUpdated(billingResult, result.purchasesList)
            mPurchases.clear()
        }
        querySkuDetails()
    }

    private fun areSubscriptionsSupported(): Boolean {
        // This feature check goes through the client synchronously, inside the request Runnable.
        val responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode
        return responseCode == BillingResponseCode.OK
    }

    fun queryPurchases() {
        val queryToExecute = Runnable {
            // Subscription purchases are appended to this in-app list so a single result is
            // processed; if subscriptions are unsupported or their query fails, only in-app
            // purchases are passed on.
            val inappResult  = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
            val subscriptionResult: Purchase.PurchasesResult

            // Subscriptions exists in some cases
            if (areSubscriptionsSupported()) {
                subscriptionResult  = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS)

                if (subscriptionResult.responseCode == BillingResponseCode.OK) {
                    val pList = subscriptionResult.purchasesList
                    if (pList != null)
                        inappResult.purchasesList?.addAll(pList)
                }
            }

            // The in-app result's response code alone decides whether any purchases are processed.
            onQueryPurchasesFinished(inappResult)
        }

        executeServiceRequest(queryToExecute)
    }

    private fun startServiceConnection(executeOnSuccess: Runnable?) {
        mBillingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only an OK setup marks the service connected and runs the pending request.
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    mIsServiceConnected = true
                    executeOnSuccess?.run()
                }
                // Report the response code to the initiating app
                billingClientResponseCode = billingResult.responseCode
            }
            // Only the flag is cleared, so the next request goes through executeServiceRequest and
            // reconnects.
            override fun onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                mIsServiceConnected = false
            }
        })
    }

    //region Helpers
    private fun executeServiceRequest(runnable: Runnable) {
        // When connected, the request runs at once. Otherwise it becomes the success callback of a
        // new connection, so it runs once setup returns OK and never runs if setup fails.
        if (mIsServiceConnected) {
            runnable.run()
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable)
        }
    }
    //endregion
}
