/*
 * Stand-in, not the real thing: the store's server (its web POS and order API) can't be had here.
 * This one serves the two calls that the background ticket service makes, from the orders and events
 * that a run hands it:
 *   GET /api/store/orders/stream          Server-Sent Events (event: and data: lines, keep-alive comments)
 *   GET /api/store/orders?status=PENDING  a JSON array of the orders it holds with that status
 * A request without the session cookie that the page's sign-in leaves in the WebView gets 401. It
 * listens on this machine's loopback, at the app's local site (AppPrefs.LOCAL_URL).
 */
package store

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class StoreServer(
    private val port: Int = 3000,
    /** The cookie (name=value) that the page's sign-in sets; requests without it get 401. */
    val sessionCookie: String = "jodmenu_session=signed-in",
    private val keepAliveMs: Long = 15_000,
) : AutoCloseable {

    private val orders = LinkedHashMap<String, JSONObject>()
    private val streams = CopyOnWriteArrayList<LinkedBlockingQueue<String>>()
    private val threads = Executors.newCachedThreadPool()
    private var server: HttpServer? = null

    /** Number of stream connections opened so far. */
    @Volatile
    var streamsOpened = 0
        private set

    fun start(): StoreServer = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            executor = threads
            createContext("/api/store/orders/stream") { signedIn(it) && stream(it) }
            createContext("/api/store/orders") { signedIn(it) && list(it) }
            start()
        }
    }

    override fun close() {
        streams.forEach { it.put(CLOSE) }
        server?.stop(0)
        server = null
        threads.shutdown()
    }

    /** A new order: held (listed while PENDING) and streamed as order.created. */
    fun newOrder(order: JSONObject) {
        hold(order)
        emit("order.created", order)
    }

    /** An order held before anything streams, as one placed while the app was away. */
    @Synchronized
    fun hold(order: JSONObject) {
        orders[order.getString("id")] = order
    }

    /** The customer cancels a held order: it leaves PENDING and order.customer-cancelled streams. */
    fun customerCancel(id: String) {
        val order = synchronized(this) { orders.getValue(id).put("status", "CANCELLED") }
        emit("order.customer-cancelled", order)
    }

    /** A table calls for a waiter ("WAITER") or the bill ("BILL"). */
    fun tableRequest(table: String, requested: String) =
        emit("table.request", JSONObject().put("name", table).put("requested", requested))

    /** A customer's payment slip was accepted for [place]. */
    fun slipPaid(place: String) = emit("bill.paid", JSONObject().put("place", place).put("source", "slip"))

    fun emit(event: String, data: JSONObject) = emit(event, data.toString())

    /** Sends one event to every open stream; each line of [data] goes as a data: line. */
    fun emit(event: String, data: String) {
        val frame = "event: $event\n" + data.lines().joinToString("") { "data: $it\n" } + "\n"
        streams.forEach { it.put(frame) }
    }

    private fun signedIn(ex: HttpExchange): Boolean {
        val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
        if (sessionCookie in cookies) return true
        respond(ex, 401, "application/json", """{"error":"unauthorized"}""")
        return false
    }

    private fun list(ex: HttpExchange): Boolean {
        val status = ex.requestURI.query.orEmpty().split('&')
            .firstOrNull { it.startsWith("status=") }?.substringAfter('=')
        val body = synchronized(this) {
            JSONArray(orders.values.filter { status == null || it.optString("status") == status })
        }
        respond(ex, 200, "application/json; charset=utf-8", body.toString())
        return true
    }

    private fun stream(ex: HttpExchange): Boolean {
        val queue = LinkedBlockingQueue<String>()
        streams.add(queue)
        streamsOpened++
        ex.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.add("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        try {
            ex.responseBody.use { out ->
                var frame: String? = ": connected\n\n"
                while (frame != CLOSE) {
                    out.write((frame ?: ": keep-alive\n\n").toByteArray())
                    out.flush()
                    frame = queue.poll(keepAliveMs, TimeUnit.MILLISECONDS)
                }
            }
        } catch (e: java.io.IOException) {
            // The client went away.
        } finally {
            streams.remove(queue)
        }
        return true
    }

    private fun respond(ex: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val CLOSE = "\u0000close"
    }
}
