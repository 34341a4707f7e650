// Stand-in for the game's media server and its cloud store: a small HTTP server on 127.0.0.1 that hands out
// upload params, stores uploaded bytes under new uris, reviews images by binding image tokens to them, and
// answers the urls of reviewed images.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class MediaServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val gson = Gson()
    private val host = "127.0.0.1:${server.address.port}"
    private val nextId = AtomicInteger()

    /** The stored images' bytes, by uri. */
    val store = ConcurrentHashMap<String, ByteArray>()

    /** The image tokens, each bound to the uri of the image it was reviewed under. */
    val tokens = ConcurrentHashMap<String, String>()

    /** The largest upload in bytes, the ratio limit (null: none set), and whether uploads are open. */
    var sizeLimit = 1024L * 1024
    var ratioLimit: String? = null
    var open = true

    val url = "http://$host/"

    init {
        route("gsdk/media/upload_params") { params(it.query("image_token").isNotEmpty()) }
        route("gsdk/media/upload_params/no_review") { params(true) }
        route("store") {
            val uri = "image/${nextId.incrementAndGet()}"
            store[uri] = it.requestBody.readBytes()
            mapOf("uri" to uri)
        }
        route("gsdk/media/review") {
            val body = gson.fromJson(it.requestBody.reader(), JsonObject::class.java)
            val image = body.getAsJsonObject("image")
            val uri = image["uri"].asString
            val held = image["isUri"].asBoolean && store.containsKey(uri)
            val pass = held && tokens.putIfAbsent(body["imageToken"].asString, uri).let { bound -> bound == null || bound == uri }
            answer(0, mapOf("pass" to pass))
        }
        route("gsdk/media/url") {
            val url = urlOf(it.query("uuid"))
            if (url == null) answer(1, null, "unknown uuid") else answer(0, mapOf("url" to url))
        }
        route("gsdk/media/urls") {
            val uuids = gson.fromJson(it.requestBody.reader(), JsonObject::class.java).getAsJsonArray("uuids")
            answer(0, uuids.map { uuid -> uuid.asString }.associateWith { uuid -> urlOf(uuid) }.filterValues { url -> url != null })
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun params(allowed: Boolean) = if (!open || !allowed) answer(1, null, "uploads refused") else answer(0, mapOf(
            "uploadUrl" to "${url}store", "sizeLimit" to sizeLimit, "ratioLimit" to ratioLimit,
            "urlTemplate" to TEMPLATE, "cdnHost" to host))

    private fun urlOf(uuid: String) = tokens[uuid]?.let { uri -> "https://$host/$uri$TEMPLATE" }

    private fun answer(code: Int, data: Any?, message: String = "") = mapOf("code" to code, "message" to message, "data" to data)

    private fun HttpExchange.query(name: String) =
            requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
                    .firstOrNull { it[0] == name }?.getOrNull(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") }.orEmpty()

    private fun route(path: String, handle: (HttpExchange) -> Any) = server.createContext("/$path") { exchange ->
        val bytes = try {
            gson.toJson(handle(exchange)).toByteArray()
        } catch (ex: RuntimeException) {
            exchange.sendResponseHeaders(400, -1)
            exchange.close()
            return@createContext
        }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val TEMPLATE = "~origin.image"
    }
}
