// Stand-in for the site's api.php (https://service.example and https://shop.example), which cannot
// be had here. It keeps its own chats, push-token registrations, app version and APK, and serves
// them on 127.0.0.1; the tests and the start run point the app's https:// URLs at it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object SiteStub {
    /** Messages per chat id, as sender and text. A chat exists once it has a list. */
    val chats = ConcurrentHashMap<String, MutableList<Pair<String, String>>>()
    /** Accepted registrations, as chat id and token. */
    val registrations = CopyOnWriteArrayList<Pair<String, String>>()
    /** Requests answered so far. */
    val answered = AtomicInteger()
    @Volatile var versionCode = 1
    @Volatile var apk = "APK".toByteArray()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { handle(it) }
        start()
    }

    init {
        // The factory can be set once per JVM, and the test class loader may load this object
        // again: the port of the newest server and the mark live in System properties.
        System.setProperty("stub.port", server.address.port.toString())
        if (System.getProperty("stub.handler") == null) {
            System.setProperty("stub.handler", "set")
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") ToStub() else null }
        }
    }

    class ToStub : URLStreamHandler() {
        override fun openConnection(url: URL) =
            URL("http://127.0.0.1:${System.getProperty("stub.port")}${url.file}").openConnection()
    }

    fun reset() {
        chats.clear()
        registrations.clear()
        versionCode = 1
    }

    fun addMessage(chatId: String, sender: String, text: String) {
        chats.getOrPut(chatId) { CopyOnWriteArrayList() }.add(sender to text)
    }

    private fun handle(exchange: HttpExchange) {
        val query = form(exchange.requestURI.rawQuery)
        val (code, body) = when {
            exchange.requestURI.path == "/app.apk" -> 200 to apk
            query["r"] == "messages" -> chats[query["id"]]?.let { messages ->
                val list = JSONArray(messages.map { JSONObject().put("sender", it.first).put("text", it.second) })
                200 to JSONObject().put("messages", list).toString().toByteArray()
            } ?: (404 to "no such chat".toByteArray())
            query["r"] == "push_token_client" && exchange.requestMethod == "POST" -> {
                val fields = form(String(exchange.requestBody.readBytes()))
                val chatId = fields["chat_id"]
                val token = fields["token"]
                if (chats.containsKey(chatId) && !token.isNullOrEmpty()) {
                    registrations.add(chatId!! to token)
                    200 to "{\"ok\":true}".toByteArray()
                } else 404 to "no such chat".toByteArray()
            }
            query["r"] == "app_version" && query["app"] == "client" -> {
                val info = JSONObject().put("version_code", versionCode).put("url", "https://service.example/app.apk")
                200 to info.toString().toByteArray()
            }
            else -> 404 to "not found".toByteArray()
        }
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
        answered.incrementAndGet()
    }

    private fun form(text: String?): Map<String, String> =
        text.orEmpty().split("&").filter { "=" in it }.associate {
            val (name, value) = it.split("=", limit = 2)
            name to URLDecoder.decode(value, "UTF-8")
        }
}
