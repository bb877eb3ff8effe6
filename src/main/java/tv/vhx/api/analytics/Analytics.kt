/*
 * Sends analytics events to the server as JSON objects in the background. sendEvent and
 * sendScreenEvent each build one object and pass it to send. send posts it on the IO dispatcher
 * and logs any failure rather than throwing, so callers never wait on network errors and never see
 * them.
 */
package tv.vhx.api.analytics

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import tv.vhx.api.client.remote.ApiClient
import tv.vhx.ui.item.ContextParent

enum class AnalyticsItemType { Video, Collection }

enum class PlatformEventType { ITEM_SELECTED, SEARCH_ITEM_SELECTED }

/**
 * segmentValue, not the enum name, is the string sent in a screen event's "screen" field.
 */
enum class Screen(val segmentValue: String) {
    NONE("none"), HOME("home"), COLLECTION("collection"), SEARCH("search"), LIVE_EVENT("live_event"),
    VIDEO_MOBILE("video_mobile"),
}

object AnalyticsClient {
    /**
     * JSONObject.put with a null value removes the key, so any optional argument left null is left
     * out of the event rather than sent as null.
     */
    fun sendEvent(
        platformEvent: PlatformEventType,
        itemId: Long,
        itemType: AnalyticsItemType,
        videoTitle: String? = null,
        collectionTitle: String? = null,
        position: Int? = null,
        totalCount: Int? = null,
    ) = send(
        JSONObject().put("event", platformEvent.name).put("item_id", itemId).put("item_type", itemType.name)
            .put("video_title", videoTitle).put("collection_title", collectionTitle).put("position", position)
            .put("total_count", totalCount)
    )

    /**
     * With a null contextParent, both context_parent fields are left out.
     */
    fun sendScreenEvent(screen: Screen, itemId: Long, itemType: AnalyticsItemType, contextParent: ContextParent?) = send(
        JSONObject().put("screen", screen.segmentValue).put("item_id", itemId).put("item_type", itemType.name)
            .put("context_parent_id", contextParent?.id).put("context_parent_type", contextParent?.type)
    )

    fun logException(e: Throwable) {
        Log.e("AnalyticsClient", e.message, e)
    }

    private fun send(event: JSONObject) {
        // Each event gets a new scope of its own, so no screen's lifecycle cancels it.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { ApiClient.sendAnalytics(event) }.onFailure(::logException)
        }
    }
}
