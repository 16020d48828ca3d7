// Stand-in for Google Play Billing, which no registry here serves: it connects with OK and sells
// nothing, so no purchase is owned and every purchase flow ends without a sale.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponse {
        const val OK = 0
        const val ITEM_UNAVAILABLE = 4
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder {
        private lateinit var listener: PurchasesUpdatedListener
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    companion object {
        /** What this device owns; only a sale adds to it. */
        val ownedPurchases = mutableListOf<Purchase>()

        /** How a purchase flow ends: this stand-in sells nothing. */
        var store: (BillingFlowParams) -> Purchase? = { null }

        fun newBuilder(context: Context) = Builder()
    }

    var isReady = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) {
        Handler(Looper.getMainLooper()).post {
            isReady = true
            stateListener.onBillingSetupFinished(BillingResponse.OK)
        }
    }

    fun endConnection() {
        isReady = false
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(ownedPurchases.toList())

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        val sold = store(params) ?: return BillingResponse.ITEM_UNAVAILABLE.also { listener.onPurchasesUpdated(it, null) }
        ownedPurchases += sold
        listener.onPurchasesUpdated(BillingResponse.OK, mutableListOf(sold))
        return BillingResponse.OK
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(resultCode: Int)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(resultCode: Int, purchases: MutableList<Purchase>?)
}

class Purchase(val sku: String) {
    class PurchasesResult(val purchasesList: List<Purchase>)
}

class BillingFlowParams private constructor(val sku: String, val skuType: String) {
    class Builder {
        private var sku = ""
        private var skuType = ""
        fun setSku(sku: String) = apply { this.sku = sku }
        fun setType(skuType: String) = apply { this.skuType = skuType }
        fun build() = BillingFlowParams(sku, skuType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
