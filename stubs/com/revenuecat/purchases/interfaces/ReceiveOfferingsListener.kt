/* Part of the RevenueCat Purchases stand-in (see ../Purchases.kt). */
package com.revenuecat.purchases.interfaces

import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.PurchasesError

interface ReceiveOfferingsListener {
    fun onReceived(offerings: Offerings)

    fun onError(error: PurchasesError)
}
