/*
 * Keeps the set of unlocked product ids in LiveData and refreshes it from the server. purchase
 * posts a purchase, reports any failure message, and then refreshes in either case.
 */
package tv.vhx.api.client.remote

import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient

object AccessApiClient {
    /**
     * Starts empty, so access checks deny paid products until a refresh succeeds. A failed refresh
     * keeps the previous set.
     */
    val unlockedProductIdsLiveData = MutableLiveData<Set<Long>>(emptySet())

    val unsentReceiptLiveData = MutableLiveData<String?>()

    fun refreshUnlockedProducts() {
        CoroutineScope(Dispatchers.Main).launch {
            runCatching { ApiClient.unlockedProductIds() }
                .onSuccess { unlockedProductIdsLiveData.value = it }
                .onFailure { AnalyticsClient.logException(it) }
        }
    }

    fun purchase(productId: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            runCatching { ApiClient.purchase(productId) }.onFailure {
                unsentReceiptLiveData.value = it.message
                it.message?.let(VHXApplication::showToast)
            }
            // Runs after both success and failure, so the set also reflects a purchase that went
            // through.
            refreshUnlockedProducts()
        }
    }
}
