/*
 * Stand-in for Google Play Billing's result types (com.android.billingclient:billing): a purchase
 * read from its JSON, a product's details and a response code. See BillingClient.kt.
 */
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {

    private val json = JSONObject(originalJson)

    val sku: String
        get() = json.getString("productId")

    val purchaseToken: String
        get() = json.getString("purchaseToken")

    class PurchasesResult(val purchasesList: List<Purchase>?)
}

class SkuDetails(val sku: String)

class BillingResult(val responseCode: Int)

class SkuDetailsParams private constructor(val skus: List<String>) {

    /** Every product here is of type BillingClient.SkuType.INAPP. */
    class Builder internal constructor() {
        private var skus: List<String> = emptyList()

        fun setSkusList(skus: List<String>) = apply { this.skus = ArrayList(skus) }

        /**
         * The type is ignored and never kept in this stub, unlike Play Billing, whose
         * SkuDetailsParams keeps it and returns it from getSkuType.
         */
        fun setType(type: String) = this

        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(skuDetails!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {

    class Builder internal constructor() {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = AcknowledgePurchaseParams(purchaseToken!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
