/*
 * Stand-in for the RevenueCat Purchases SDK (billing through a store and a backend that cannot run
 * here). It offers one offering, "default", with one weekly subscription package whose product is a
 * real SkuDetails of the billing library, and it answers unpaid: no active "premium" entitlement,
 * and a purchase does not go through (an error, not a cancellation by the user). Only a test may set
 * storeCompletesPurchases, after which a purchase grants "premium".
 */
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.SkuDetails
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener

class Purchases private constructor() {
    /** The product of the offered package. */
    var product = SkuDetails(
        """{"productId":"cartoonme_premium_weekly","type":"subs","price":"$4.99","price_amount_micros":4990000,""" +
            """"price_currency_code":"USD","subscriptionPeriod":"P1W","freeTrialPeriod":"P3D","title":"Premium","description":"Premium"}"""
    )
        set(value) {
            field = value
            offerings = offer(value)
        }

    // Like the SDK's cache, the same offerings answer every call.
    private var offerings = offer(product)

    private fun offer(product: SkuDetails) = Offerings(mapOf("default" to Offering(listOf(Package(product)))))

    /** Whether the store completes a purchase; set by tests only. */
    var storeCompletesPurchases = false

    private var premium = false

    fun getOfferings(listener: ReceiveOfferingsListener) = listener.onReceived(offerings)

    internal fun purchaserInfo() = PurchaserInfo(EntitlementInfos(mapOf("premium" to EntitlementInfo(premium))))

    internal fun purchase(onError: (PurchasesError, Boolean) -> Unit, onSuccess: (SkuDetails, PurchaserInfo) -> Unit) {
        if (!storeCompletesPurchases) return onError(PurchasesError("The store is not available."), false)
        premium = true
        onSuccess(product, purchaserInfo())
    }

    companion object {
        var debugLogsEnabled = false

        lateinit var sharedInstance: Purchases
            private set

        /**
         * The API key is ignored, and every call makes a new instance that starts without premium.
         */
        fun configure(context: Context, apiKey: String): Purchases = Purchases().also { sharedInstance = it }
    }
}

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit, onSuccess: (Offerings) -> Unit) =
    getOfferings(object : ReceiveOfferingsListener {
        override fun onReceived(offerings: Offerings) = onSuccess(offerings)
        override fun onError(error: PurchasesError) = onError(error)
    })

/**
 * onError is never called; the answer is always the entitlement held in this instance.
 */
fun Purchases.getPurchaserInfoWith(onError: (PurchasesError) -> Unit = {}, onSuccess: (PurchaserInfo) -> Unit) =
    onSuccess(purchaserInfo())

/**
 * The package and the activity are ignored: a completed purchase always reports the offered
 * product, whatever package was passed.
 */
fun Purchases.purchasePackageWith(
    activity: Activity,
    packageToPurchase: Package,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (SkuDetails, PurchaserInfo) -> Unit,
) = purchase(onError, onSuccess)

class Offerings internal constructor(private val all: Map<String, Offering>) {
    fun getOffering(identifier: String) = all[identifier]
}

class Offering internal constructor(val availablePackages: List<Package>)

class Package internal constructor(val product: SkuDetails)

class PurchaserInfo internal constructor(val entitlements: EntitlementInfos)

class EntitlementInfos internal constructor(private val all: Map<String, EntitlementInfo>) {
    operator fun get(identifier: String) = all[identifier]
}

class EntitlementInfo internal constructor(val isActive: Boolean)

class PurchasesError(val message: String)
