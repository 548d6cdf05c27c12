/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), which no
 * registry here serves at the API this app is written for, and whose billing service is not rebuilt.
 * It connects, describes the products asked for, owns nothing and answers every billing flow unpaid.
 * Only a test's own call to ownedPurchases or nextPaidPurchase can change that.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener!!)
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        responseListener.onSkuDetailsResponse(
            BillingResult(BillingResponseCode.OK),
            params.skus.map { SkuDetails(it) }
        )
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(ArrayList(ownedPurchases))

    /** The answer comes to the PurchasesUpdatedListener later, on the main thread. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val paid = nextPaidPurchase?.takeIf { it.sku == params.skuDetails.sku }
        nextPaidPurchase = null
        Handler(Looper.getMainLooper()).post {
            when {
                paid != null -> {
                    ownedPurchases.add(paid)
                    listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(paid))
                }
                ownedPurchases.any { it.sku == params.skuDetails.sku } ->
                    listener.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null)
                else -> listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        val owned = ownedPurchases.any { it.purchaseToken == params.purchaseToken }
        responseListener.onAcknowledgePurchaseResponse(
            BillingResult(if (owned) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED)
        )
    }

    companion object {
        /** What the user owns: empty, unless a test adds to it. */
        val ownedPurchases = mutableListOf<Purchase>()

        /** The purchase that the next flow for its product completes; null, unless a test sets it. */
        var nextPaidPurchase: Purchase? = null

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
