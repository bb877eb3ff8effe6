/*
 * Maps each public call to one HTTP request through request. request runs on the IO dispatcher,
 * sends the device id header and an optional JSON body, reads the reply as JSON and throws
 * ApiException for any status of 400 or more. The parse helpers turn the JSON into model objects,
 * and list endpoints return a Page. A required field that is missing makes an org.json getter
 * throw JSONException, which reaches the caller.
 */
package tv.vhx.api.client.remote

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.comment.Comment
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.response.ErrorResponse

/**
 * Its message is the server's error message, which callers such as the comment options show as a
 * toast.
 */
class ApiException(val status: Int, val errorResponse: ErrorResponse) : Exception(errorResponse.message)

/**
 * total counts every item on the server, not just this page's items. CommentsPagingAdapter
 * compares its loaded count with total to know when to stop.
 */
class Page<T>(val total: Int, val items: List<T>)

/** The app's client of the site's content server, whose address is the content_server_url setting. */
object ApiClient {
    suspend fun collection(id: Long) = parseCollection(request("GET", "collections/$id"))

    suspend fun collectionItems(id: Long, page: Int, perPage: Int) =
        parseItems(request("GET", "collections/$id/items?page=$page&per_page=$perPage"))

    /**
     * Both values are URL-encoded. There is no page parameter, so at most 100 results from the
     * first page come back.
     */
    suspend fun search(metadata: SearchableMetadata) =
        parseItems(request("GET", "search?type=${encode(metadata.type)}&value=${encode(metadata.value)}&per_page=100"))

    /**
     * Pairs the video with the videos in its "playlist" array; the list is empty when that array
     * is absent.
     */
    suspend fun video(id: Long): Pair<OttVideo, List<OttVideo>> = request("GET", "videos/$id").let { json ->
        parseVideo(json) to objects(json.optJSONArray("playlist")).map(::parseVideo)
    }

    suspend fun streamUrl(videoId: Long): String = request("GET", "videos/$videoId/stream").getString("url")

    suspend fun liveEvent(id: Long) = request("GET", "live_events/$id").let {
        LiveEvent(it.getLong("id"), it.getString("title"), it.getLong("video_id"))
    }

    suspend fun comments(videoId: Long, page: Int, perPage: Int) =
        request("GET", "videos/$videoId/comments?page=$page&per_page=$perPage").let { json ->
            Page(json.getInt("total"), objects(json.getJSONArray("items")).map(::parseComment))
        }

    suspend fun postComment(videoId: Long, content: String) =
        parseComment(request("POST", "videos/$videoId/comments", JSONObject().put("content", content)))

    suspend fun deleteComment(id: Long) = parseComment(request("DELETE", "comments/$id"))

    suspend fun blockUser(userId: Long) = request("POST", "users/$userId/block")

    /**
     * Duplicate ids collapse into one entry of the set.
     */
    suspend fun unlockedProductIds(): Set<Long> = request("GET", "products/unlocked").getJSONArray("product_ids")
        .let { ids -> (0 until ids.length()).map { ids.getLong(it) }.toSet() }

    suspend fun purchase(productId: Long) = request("POST", "purchases", JSONObject().put("product_id", productId))

    suspend fun sendAnalytics(event: JSONObject) = request("POST", "analytics", event)

    private suspend fun request(method: String, path: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // The path is joined straight onto the configured URL with no separator, so that URL
            // must end where a path can follow, such as with a slash.
            val connection = URL(VHXApplication.context.getString(R.string.content_server_url) + path)
                .openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.setRequestProperty("X-Device-Id", VHXApplication.preferences.deviceId)
            // The output stream is opened only for a request that has a body; GET and body-less
            // requests such as DELETE never write one.
            body?.let { json ->
                connection.doOutput = true
                connection.outputStream.use { it.write(json.toString().toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status.
            val status = connection.responseCode
            // errorStream has data only for an error response with a body. Otherwise the input
            // stream is read, which throws an IOException rather than an ApiException when an
            // error response has no body. A body that is empty or not JSON makes the JSONObject
            // constructor throw.
            val json = JSONObject((connection.errorStream ?: connection.inputStream).bufferedReader().use { it.readText() })
            // For example, a 403 with {"message":"Limit","details":{"limit":3}} becomes
            // ApiException(403) with message "Limit" and limit 3. Without details, details is
            // null, and a missing message reads as an empty string.
            if (status >= 400) {
                throw ApiException(status, ErrorResponse(json.optString("message"),
                    json.optJSONObject("details")?.let { ErrorResponse.Details(it.optInt("limit")) }))
            }
            json
        }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * Only the type "collection" becomes a Collection; every other type is parsed as a video, so
     * it must carry the video's required fields.
     */
    private fun parseItems(json: JSONObject) = Page(json.getInt("total"), objects(json.getJSONArray("items")).map {
        if (it.getString("type") == "collection") parseCollection(it) else parseVideo(it) as Item
    })

    private fun parseCollection(json: JSONObject) = Collection(
        json.getLong("id"),
        json.getString("title"),
        ThumbnailType.Converter().fromString(json.optString("thumbnail_type")),
    )

    private fun parseVideo(json: JSONObject) = OttVideo(
        id = json.getLong("id"),
        title = json.getString("title"),
        productIds = longs(json.optJSONArray("product_ids")),
        metadata = objects(json.optJSONArray("metadata")).map { SearchableMetadata(it.getString("type"), it.getString("value")) },
        is4k = json.optBoolean("is_4k"),
        has51Audio = json.optBoolean("has_51_audio"),
        isHdr = json.optBoolean("is_hdr"),
        subtitles = json.optJSONArray("subtitles")?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty(),
        liveEventId = json.optLong("live_event_id").takeIf { it > 0 },
    )

    private fun parseComment(json: JSONObject) = Comment(
        json.getLong("id"), json.getLong("user_id"), json.getString("author"), json.getString("content"),
        json.optBoolean("deleted"),
    )

    /**
     * The !! is reached only for a non-null array, because a null array gives an empty range.
     */
    private fun objects(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }
    private fun longs(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getLong(it) }
}
