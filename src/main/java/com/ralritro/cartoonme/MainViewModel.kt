/*
 * Holds the screen state for picking a picture, running a cartoon transform as background work,
 * and managing a subscription through RevenueCat. A chosen picture is stored with saveCurrentUri,
 * published by onGotPicture, and then handed to ProcessToonify by process, which posts the
 * returned work id. toonmeState follows that id through the unique work named "process" and turns
 * its state into a ToonMeState, reading history rows by timestamp. The isSubscribed flag is filled
 * in at construction and after purchases, and process passes it to each job.
 */
package com.ralritro.cartoonme

import android.annotation.SuppressLint
import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ralritro.cartoonme.history.HistoryRepository
import com.ralritro.cartoonme.ui.appTransformation
import com.ralritro.cartoonme.ui.revenueCatOffering
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.getPurchaserInfoWith
import com.revenuecat.purchases.purchasePackageWith
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.UUID

class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Holds the picked picture until onGotPicture publishes it and process reads it, so it must be
     * set before either call.
     */
    var currentUri: Uri? = null

    private val _pictureUri = MutableLiveData<Uri>()
    val pictureUri: LiveData<Uri> = _pictureUri

    private val historyRepository = HistoryRepository(
        AppDatabase.getDatabase().historyDao()
    )

    /**
     * Passed to ProcessToonify.start on each process call; it starts as appTransformation().
     */
    var currentTransform: ToonifyTransform = appTransformation()

    val history = historyRepository.history
    private val _isSubscribed = MutableLiveData(false)
    val isSubscribed: LiveData<Boolean> = _isSubscribed

    private val _billingCanceldByUser = MutableLiveData(false)
    val billingCanceldByUser: LiveData<Boolean> = _billingCanceldByUser

    /**
     * Purchaser info arrives asynchronously, so isSubscribed reads false until the callback posts
     * the real value.
     */
    init {
        refreshPremiumState()
    }

    @SuppressLint("NullSafeMutableLiveData")
    private val currentProcessUUID = MutableLiveData<UUID?>(null)
    /**
     * Re-subscribes to the work list each time the id changes, including when it is reset to null.
     */
    private val processLiveData = currentProcessUUID.switchMap {
        WorkManager.getInstance(getApplication<Application>())
            .getWorkInfosForUniqueWorkLiveData("process")
    }
    /**
     * Picks out the job whose id matches the current one. If nothing matches, for example after
     * onGotPicture clears the id, the result is Locked. Every branch reads pictureUri, so a
     * picture must already be published.
     */
    val toonmeState = processLiveData.switchMap { infos ->
        liveData(Dispatchers.IO) {
            emit(infos.find { it.id == currentProcessUUID.value }?.let { workState ->
                when (workState.state) {
                    WorkInfo.State.SUCCEEDED -> {
                        try {
                            // The worker's output timestamp is the history key; when it is
                            // missing, the lookup uses 0.
                            val timestamp = workState.outputData.getLong("timestamp", 0)
                            Analytics.track(Analytics.Events.transformation_result)
                            ToonMeState.Result(historyRepository.getByTimestamp(timestamp))
                        } catch (error: Throwable) {
                            ToonMeState.Error(pictureUri.value!!, true)
                        }
                    }
                    WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> {
                        ToonMeState.Processing(pictureUri.value!!)
                    }
                    WorkInfo.State.FAILED -> ToonMeState.Error(pictureUri.value!!, false)
                    WorkInfo.State.CANCELLED -> ToonMeState.Error(pictureUri.value!!, true)
                }
            } ?: ToonMeState.Locked(pictureUri.value!!))
        }
    }

    fun saveCurrentUri(uri: Uri) {
        currentUri = uri
    }

    fun onGotPicture() {
        // Clearing the id sends toonmeState back to Locked for the new picture. postValue delivers
        // later on the main thread, whereas the picture is set right away.
        currentProcessUUID.postValue(null)
        currentUri?.let { _pictureUri.value = it }
    }

    /**
     * Uses a subscription flag of false while isSubscribed holds no value yet.
     */
    fun process(autoConfirmed: Boolean = false, displayResultOnly: Boolean) {
        currentProcessUUID.postValue(
            ProcessToonify.start(
                getApplication(),
                currentUri!!,
                currentTransform,
                displayResultOnly,
                autoConfirmed, isSubscribed.value ?: false
            )
        )
    }

    fun confirmHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            historyRepository.confirmHistory()
        }
    }

    fun removeUnconfirmed() {
        viewModelScope.launch(Dispatchers.IO) {
            historyRepository.removeUnconfirmed()
        }
    }

    override fun onCleared() {
        super.onCleared()
        viewModelScope.coroutineContext.cancel()
    }

    fun refreshPremiumState() {
        // Only an active "premium" entitlement counts as subscribed; a missing entitlement gives
        // false.
        Purchases.sharedInstance.getPurchaserInfoWith {
            _isSubscribed.postValue(
                it.entitlements["premium"]?.isActive == true
            )
        }
    }

    /**
     * onOfferingListed runs only when offerings load, before the purchase starts. The purchase
     * uses the first package of the configured offering; with no such package, nothing is bought.
     * Fetch errors are only logged.
     */
    fun subscribe(activity: MainActivity, onOfferingListed: () -> Unit) {
        Purchases.sharedInstance.getOfferingsWith(
            onError = {
                // An error occurred while fetching offerings.
                Timber.e(it.message)
            },
            onSuccess = {
                onOfferingListed()
                // Process the offerings object
                it.getOffering(revenueCatOffering())?.availablePackages?.firstOrNull()
                    ?.let {
                        Purchases.sharedInstance.purchasePackageWith(
                            activity, it,
                            onError = { error, userCancelled ->
                                _billingCanceldByUser.postValue(userCancelled)
                                Timber.e("Error : $error. UserCancelled: $userCancelled")
                            },
                            onSuccess = { product, purchaserInfo ->
                                if (purchaserInfo.entitlements["premium"]?.isActive == true) {
                                    refreshPremiumState()
                                }
                            })
                    }
            })
    }

    /**
     * Each collection fetches offerings and emits at most one package. The flow stays open until
     * the collector cancels it or an error closes it with the error message.
     */
    fun packageOffering(): Flow<Package> = callbackFlow {
        Purchases.sharedInstance.getOfferings(object : ReceiveOfferingsListener {
            override fun onReceived(offerings: Offerings) {
                // Process the offerings object
                offerings.getOffering(revenueCatOffering())?.availablePackages?.firstOrNull()
                    ?.let {
                        trySend(it)
                    }
            }

            override fun onError(error: PurchasesError) {
                // An error occurred while fetching offerings.
                Timber.e(error.message)
                close(NullPointerException(error.message))
            }
        })

        // A callbackFlow block has to suspend here, or the flow fails with IllegalStateException;
        // it keeps the listener's channel open.
        awaitClose()
    }
}
