package ca.belronor.billinggms

import android.app.Activity
import com.android.billingclient.api.BillingClient

interface Billing {

    // Set these properties in your code to access the billing manager
    var mBillingManager:BillingManager
    var mBillingManagerReady:Boolean

    // Listener that will interact with the BillingManager to coordinate when ready.
    class UpdateListener: BillingManager.BillingUpdatesListener {
        override fun onBillingClientSetupFinished() {
            onBillingManagerSetupFinished()
        }

        internal fun onBillingManagerSetupFinished() {
            // Do nothing
        }

        override fun onConsumeFinished(token: String, result: Int) {}
    }

    // Call this at start of activity to initiate and set up a billing manager.
    fun BillingInit(myact: Activity) {
        // Call this to create a listener for the billing manager
        // It will trigger onBillingManagerSetupFinished() when done
        mBillingManager = BillingManager(myact, UpdateListener())
        // Marked ready as soon as the manager is built, before the connection finishes;
        // BillingQuery also needs the response code to be OK.
        mBillingManagerReady = true
    }

    // Call this when you want the billing manager to query the app for Google play stored purchases
    fun BillingQuery() {
        // billingClientResponseCode stays -1 until the first setup callback, so queries made
        // before the connection is up are skipped.
        if (mBillingManagerReady && mBillingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
            mBillingManager.queryPurchases()
        }
    }
}
