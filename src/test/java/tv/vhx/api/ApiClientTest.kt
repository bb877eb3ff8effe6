package tv.vhx.api

import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.*
import tv.vhx.api.analytics.*
import tv.vhx.api.client.remote.*

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = startServer()

    @Test
    fun pagesACollectionAndLoadsAVideoWithItsPlaylist() = runBlocking {
        val page = ApiClient.collectionItems(1, page = 2, perPage = 4)
        assertEquals(10, page.total)
        assertEquals(listOf(13L, 14L, 15L, 21L), page.items.map { it.id })
        val (video, playlist) = ApiClient.video(11)
        assertEquals("Ocean Drive", video.title)
        assertEquals(listOf("Drama", "2020"), video.metadata.map { it.value })
        assertEquals(listOf(11L, 12L, 13L), playlist.map { it.id })
    }

    @Test
    fun aPostedCommentComesBackInTheNextListing() = runBlocking {
        ApiClient.postComment(12, "First!")
        val comments = ApiClient.comments(12, 1, 10)
        assertEquals(1, comments.total)
        assertEquals("First!", comments.items.single().content)
    }

    @Test
    fun recordsAnAnalyticsEventWithItsFields() {
        AnalyticsClient.sendEvent(PlatformEventType.SEARCH_ITEM_SELECTED, 12, AnalyticsItemType.Video, "Coral Reef", position = 1, totalCount = 3)
        waitUntil { server.events.isNotEmpty() }
        val event = server.events.single()
        assertEquals("SEARCH_ITEM_SELECTED 12 Video Coral Reef 1 3 false", listOf("event", "item_id", "item_type", "video_title", "position", "total_count")
            .joinToString(" ") { event.getString(it) } + " " + event.has("collection_title"))
    }

    @Test
    fun turnsAnUnknownIdIntoAnError() {
        val error = assertThrows(ApiException::class.java) { runBlocking { ApiClient.video(999) } }
        assertEquals(404, error.status)
        assertEquals("Not found", error.errorResponse.message)
    }
}
