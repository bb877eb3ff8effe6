// Stand-in for the site's content server: an in-process HTTP server on a loopback port that serves content.json and
// keeps what the app posts. It is also the billing stand-in: only a test's own call to unlock() unlocks a product.
package tv.vhx.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class ContentServer private constructor(port: Int) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private lateinit var data: JSONObject
    private val unlocked = mutableSetOf<Long>()
    private val blockedUsers = mutableSetOf<Long>()
    val devices = mutableSetOf<String>()
    /** How many of the next requests fail with 503, as a server under load would. */
    var failures = 0
    val events = mutableListOf<JSONObject>()

    init {
        reset()
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    @Synchronized
    fun reset() {
        data = JSONObject(javaClass.classLoader!!.getResource("content.json")!!.readText())
        unlocked.clear()
        blockedUsers.clear()
        devices.clear()
        events.clear()
        failures = 0
    }

    @Synchronized
    fun unlock(productId: Long) {
        unlocked += productId
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        val id = path.getOrNull(1)?.toLongOrNull()
        val (status, answer) = when {
            failures > 0 -> 503 to error("Service unavailable").also { failures-- }
            path == listOf("products", "unlocked") -> 200 to JSONObject().put("product_ids", JSONArray(unlocked))
            path == listOf("purchases") -> 402 to error("Payment required: the store answered unpaid")
            path == listOf("analytics") -> 200 to body.also { events += it }
            path == listOf("search") -> 200 to page(videos().filter { video ->
                objects(video.optJSONArray("metadata")).any { it.getString("type") == query["type"] && it.getString("value") == query["value"] }
            }.map { video(it) }, query)
            id == null -> 404 to error("Not found")
            path[0] == "collections" && id == -3L -> 200 to page(videos().filter { isUnlocked(it) && it.has("product_ids") }.map { video(it) }, query)
            path[0] == "collections" && collection(id) != null && path.size == 2 -> 200 to collection(id)!!.summary()
            path[0] == "collections" && collection(id) != null -> 200 to page(
                collection(id)!!.getJSONArray("items").let { refs -> (0 until refs.length()).map(refs::getString) }.map { ref ->
                    if (ref[0] == 'c') collection(ref.drop(1).toLong())!!.summary() else video(find("videos", ref.drop(1).toLong())!!)
                }, query)
            path[0] == "live_events" && find("live_events", id) != null -> 200 to find("live_events", id)!!
            path[0] == "comments" && exchange.requestMethod == "DELETE" -> deleteComment(id)
            path[0] == "users" -> 200 to JSONObject().put("blocked", blockedUsers.add(id))
            path[0] != "videos" || find("videos", id) == null -> 404 to error("Not found")
            path.size == 2 -> 200 to video(find("videos", id)!!).put("playlist", JSONArray(
                longs(find("videos", id)!!.optJSONArray("playlist")).map { video(find("videos", it)!!) }))
            path[2] == "stream" -> stream(exchange.requestHeaders.getFirst("X-Device-Id").orEmpty(), find("videos", id)!!)
            exchange.requestMethod == "POST" -> 200 to JSONObject().put("id", data.getJSONArray("comments").length() + 1L)
                .put("video_id", id).put("user_id", VIEWER_ID).put("author", "You").put("content", body.getString("content"))
                .also { data.getJSONArray("comments").put(it) }
            else -> 200 to page(objects(data.getJSONArray("comments"))
                .filter { it.getLong("video_id") == id && it.getLong("user_id") !in blockedUsers }, query)
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun stream(device: String, video: JSONObject): Pair<Int, JSONObject> {
        val limit = data.getInt("concurrent_limit")
        return when {
            !isUnlocked(video) -> 401 to error("Unauthorized")
            device !in devices && devices.size >= limit ->
                403 to error("Too many devices").put("details", JSONObject().put("limit", limit))
            else -> 200 to JSONObject().put("url", "stream://video/${video.getLong("id")}").also { devices += device }
        }
    }

    private fun deleteComment(id: Long): Pair<Int, JSONObject> {
        val comment = objects(data.getJSONArray("comments")).firstOrNull { it.getLong("id") == id }
            ?: return 404 to error("Not found")
        if (comment.getLong("user_id") != VIEWER_ID) return 403 to error("Not your comment")
        return 200 to comment.put("content", "").put("deleted", true)
    }

    private fun isUnlocked(video: JSONObject) =
        longs(video.optJSONArray("product_ids")).let { it.isEmpty() || it.any { id -> id in unlocked } }

    private fun page(items: List<JSONObject>, query: Map<String, String>): JSONObject {
        val size = query["per_page"]?.toInt() ?: 10
        val from = ((query["page"]?.toInt() ?: 1) - 1) * size
        return JSONObject().put("total", items.size).put("items", JSONArray(items.drop(from).take(size)))
    }

    private fun video(json: JSONObject) = JSONObject(json.toString()).put("type", "video").apply { remove("playlist") }
    private fun JSONObject.summary() = JSONObject(toString()).put("type", "collection").apply { remove("items") }
    private fun collection(id: Long) = find("collections", id)
    private fun videos() = objects(data.getJSONArray("videos"))
    private fun find(kind: String, id: Long) = objects(data.getJSONArray(kind)).firstOrNull { it.getLong("id") == id }
    private fun error(message: String) = JSONObject().put("message", message)
    private fun objects(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }
    private fun longs(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getLong(it) }

    companion object {
        const val VIEWER_ID = 1L
        private var running: ContentServer? = null

        /** Starts the server once per process; later calls give the running one with its data reset. */
        @Synchronized
        fun start(port: Int): ContentServer = running?.also { it.reset() } ?: ContentServer(port).also { running = it }
    }
}
