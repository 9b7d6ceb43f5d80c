package com.dratanix.jodmenupos.ticket

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.dratanix.jodmenupos.AlertSound
import com.dratanix.jodmenupos.AppPrefs
import com.dratanix.jodmenupos.MainActivity
import com.dratanix.jodmenupos.R
import com.dratanix.jodmenupos.printing.BluetoothAccess
import com.dratanix.jodmenupos.printing.PrintQueue
import com.dratanix.jodmenupos.printing.PrinterSetup
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that keeps the order event stream (Server-Sent Events) open while the app
 * is in the background, announcing new orders and service requests and printing order tickets.
 *
 * Requests carry the WebView's cookies for the API host. When the server answers 401 or 403 the
 * service stops itself.
 */
class TicketPrintService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private var worker: Thread? = null
    /**
     * Released and cleared by onDestroy on the main thread and read by the worker thread.
     */
    @Volatile private var sound: AlertSound? = null
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Written on the main thread in onDestroy and read by the worker thread.
     */
    @Volatile private var running = false
    /**
     * Set by the worker and read by onDestroy on the main thread.
     */
    @Volatile private var connection: HttpURLConnection? = null

    override fun onCreate() {
        super.onCreate()
        createChannel(this)
        try {
            val notification = notification(waitingText(TicketConfig.load(this)))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29, startForeground takes the foreground service type.
                startForeground(NOTIFICATION_ID, notification, serviceType(this))
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // The system may refuse to start a foreground service; give up quietly.
            Log.w(TAG, "startForeground failed", e)
            // Returning here leaves no wake lock, sound or worker to clean up, and running stays
            // false.
            stopSelf()
            return
        }

        // Keep the CPU awake so the stream keeps being read while the screen is off.
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JodMenuPOS:tickets").apply {
            // Not reference-counted, so the single release in onDestroy frees it however often
            // acquire ran.
            setReferenceCounted(false)
            acquire()
        }

        sound = AlertSound(this) { }
        running = true
        worker = Thread(::loop, "jodmenu-tickets").also { it.start() }
    }

    override fun onDestroy() {
        running = false
        // Disconnecting from the main thread unblocks the worker's readLine() or responseCode. The
        // resulting exception is not logged, because running is already false.
        connection?.disconnect()
        worker?.interrupt()
        wakeLock?.let { if (it.isHeld) it.release() }
        main.removeCallbacksAndMessages(null)
        sound?.release()
        sound = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * If the system kills the service, it recreates it and onCreate reloads the config. The loop
     * stops again if the config is no longer active.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    // ─── The stream ─────────────────────────────────────────────────────────────────────────────

    private fun loop() {
        var backoff = MIN_BACKOFF_MS
        while (running) {
            val config = TicketConfig.load(this)
            // An inactive config ends the loop, and the service then stops itself.
            if (!config.active) break

            val outcome = try {
                // Backoff resets only once a 200 response arrives. Failures before that keep
                // doubling it: 2 s, 4 s, 8 s, 16 s, then 30 s.
                listen(config) { backoff = MIN_BACKOFF_MS }
            } catch (e: Exception) {
                if (running) Log.w(TAG, "stream error", e)
                -1
            }
            if (!running) break

            // Signed out: reconnecting cannot help, so report it and stop.
            if (outcome == HttpURLConnection.HTTP_UNAUTHORIZED ||
                outcome == HttpURLConnection.HTTP_FORBIDDEN) {
                updateNotification(getString(R.string.ticket_service_logged_out))
                break
            }

            updateNotification(getString(R.string.ticket_service_reconnecting))
            sleep(backoff)
            backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
        // stopSelf() only when the loop ended on its own (config inactive, 401/403). After
        // onDestroy, running is false and the service is already going away.
        if (running) stopSelf()
    }

    /** Blocks for the life of one HTTP connection. Returns the status it ended with. */
    private fun listen(config: TicketConfig, onConnected: () -> Unit): Int {
        // With a 70 s read timeout, a stream that sends no line, not even a keepalive, for that
        // long throws. The loop then reconnects.
        val conn = open("${config.apiUrl}$STREAM_PATH", READ_TIMEOUT_MS).apply {
            setRequestProperty("Accept", "text/event-stream")
        }.also { connection = it }

        try {
            val status = conn.responseCode
            if (status != HttpURLConnection.HTTP_OK) return status

            onConnected()
            updateNotification(waitingText(config))

            // Catch-up runs after every successful connect, so the same order may arrive from both
            // catch-up and the stream. The TicketLedger claims keep it from being announced or
            // printed twice.
            catchUp(config)

            val reader = conn.inputStream.bufferedReader()
            var event = ""
            val data = StringBuilder()
            while (running) {
                // A null line means the server closed the stream.
                val line = reader.readLine() ?: break
                when {
                    // A blank line ends a frame.
                    line.isEmpty() -> {
                        // A frame without data lines is dropped. A frame without an event line
                        // has event "" and matches no case in handle().
                        if (data.isNotEmpty()) handle(event, data.toString())
                        event = ""; data.setLength(0)
                    }
                    // SSE comment lines (keepalives) are ignored.
                    line.startsWith(":") -> Unit
                    // substring(6) drops "event:".
                    line.startsWith("event:") -> event = line.substring(6).trim()
                    line.startsWith("data:") -> {
                        // Multiple data: lines in one frame are joined with "\n".
                        if (data.isNotEmpty()) data.append('\n')
                        // substring(5) drops "data:", and trimStart() drops the optional space
                        // after it.
                        data.append(line.substring(5).trimStart())
                    }
                }
            }
            // A stream closed by the server counts as OK, so the loop reconnects after
            // MIN_BACKOFF_MS rather than giving up.
            return HttpURLConnection.HTTP_OK
        } finally {
            conn.disconnect()
            // Cleared so onDestroy never disconnects a connection that has already finished.
            connection = null
        }
    }

    /**
     * Fetches pending orders created since shortly before the app went to the background, so
     * orders missed while the stream was down are still handled.
     */
    private fun catchUp(config: TicketConfig) {
        // Catch-up only runs while the app is in the background.
        if (AppVisibility.foreground) return
        // For example, a backgroundSince of 1 000 000 ms gives since = 940 000 ms, so orders
        // created up to a minute earlier are included.
        val since = AppVisibility.backgroundSince - CATCH_UP_SLACK_MS

        val conn = open("${config.apiUrl}$ORDERS_PATH?status=${URLEncoder.encode("PENDING", "UTF-8")}",
            15_000)
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return
            val orders = JSONArray(conn.inputStream.bufferedReader(Charsets.UTF_8).readText())
            for (i in 0 until orders.length()) {
                val order = orders.optJSONObject(i) ?: continue
                val created = try {
                    Instant.parse(order.optString("createdAt")).toEpochMilli()
                } catch (e: Exception) {
                    // Orders with a missing or unparseable createdAt are skipped.
                    continue
                }
                if (created < since) continue
                onOrder(order, config, cancelled = false)
            }
        } catch (e: Exception) {
            Log.w(TAG, "catch-up failed", e)
        } finally {
            conn.disconnect()
        }
    }

    // ─── Turning an event into a breath and an order into ink ───────────────────────────────────

    private fun handle(event: String, data: String) {
        // While the app is in the foreground, the service neither announces nor prints stream
        // events.
        if (AppVisibility.foreground) return
        // Data that is not a JSON object is ignored.
        val body = runCatching { JSONObject(data) }.getOrNull() ?: return
        val config = TicketConfig.load(this)
        when (event) {
            "order.created" -> onOrder(body, config, cancelled = false)
            "order.customer-cancelled" -> onOrder(body, config, cancelled = true)
            "table.request" -> if (config.serviceAlerts) {
                val raised = when (body.optString("requested")) {
                    "WAITER" -> "เรียกพนักงาน"
                    "BILL" -> "ขอเช็คบิล"
                    else -> null
                }
                if (raised != null) alert(config, body.optString("name") + " " + raised)
            }
            "bill.paid" -> if (config.serviceAlerts && body.optString("source") == "slip") {
                alert(config, body.optString("place") + " โอนเงินแล้ว")
            }
        }
    }

    private fun onOrder(order: JSONObject, config: TicketConfig, cancelled: Boolean) {
        // Only pending orders, or cancellations, are announced and printed.
        if (!cancelled && order.optString("status") != "PENDING") return

        // When no ticket can be built, the order is neither announced nor printed.
        val ticket = OrderTicket.from(order, config, cancelled) ?: return
        // The "alert:" prefix keeps the alert claim apart from the print claims. The order is
        // announced once even when it splits into several tickets. This claim is never released.
        if (TicketLedger.claim("alert:${ticket.id}")) {
            alert(config, speechOf(order, ticket.place, cancelled))
        }
        printOrder(order, config, cancelled)
    }

    private fun speechOf(order: JSONObject, place: String, cancelled: Boolean): String {
        val type = order.optString("type", "DINE_IN")
        val queue = if (order.isNull("queueNumber")) null else
            "คิว ${order.optInt("queueNumber")}"
        val typeName = when (type) {
            "DELIVERY" -> "เดลิเวอรี่"
            "PICKUP" -> "มารับที่ร้าน"
            else -> "หน้าร้าน"
        }

        return when {
            cancelled && (type == "DINE_IN" || type == "COUNTER") ->
                "$place ยกเลิกออเดอร์"
            cancelled ->
                "ลูกค้า${typeName}ยกเลิกออเดอร์"
            type == "DINE_IN" || (type == "COUNTER" && queue != null) ->
                "มีออเดอร์ใหม่ $place"
            else -> "มีออเดอร์${typeName}ใหม่" + (queue?.let { " $it" } ?: "")
        }
    }

    private fun alert(config: TicketConfig, speech: String) {
        // Nothing sounds once the service is being destroyed.
        val alert = sound ?: return
        // Chime first; the voice follows after a short delay so the two do not overlap.
        if (config.chime) alert.chime()
        if (config.voice) {
            // The field is read again when the delay runs, so nothing is spoken once onDestroy has
            // nulled it. onDestroy also removes the pending callback.
            main.postDelayed({ sound?.speak(speech) }, if (config.chime) SPEAK_AFTER_CHIME_MS else 0)
        }
    }

    private fun printOrder(order: JSONObject, config: TicketConfig, cancelled: Boolean) {
        if (!config.enabled) return
        if (!cancelled && order.optString("status") != "PENDING") return

        val setup = AppPrefs(this).printerSetup
        // One ticket per station the order's items are split across.
        val tickets = OrderTicket.fromAll(order, config.withPrinterSplit(setup), cancelled)
        for (ticket in tickets) printTicket(ticket, setup)
    }

    private fun printTicket(ticket: OrderTicket, setup: PrinterSetup) {
        // The ledger claim keeps the same ticket from being printed twice.
        if (!TicketLedger.claim(ticket.id)) return

        val printer = setup.printerFor("ticket", ticket.station)
        val bitmap = try {
            // Without a configured printer, the ticket is rendered 384 dots wide.
            TicketRenderer.render(ticket, printer?.dots ?: 384)
        } catch (e: Exception) {
            Log.e(TAG, "render failed", e)
            // Releasing the claim lets a later event for the same ticket try again.
            TicketLedger.release(ticket.id)
            return
        }
        PrintQueue.printBitmap(this, bitmap, printer, "ticket") { error ->
            if (error != null) {
                TicketLedger.release(ticket.id) // free the claim so the ticket can be printed again
                updateNotification(getString(R.string.ticket_service_print_failed, ticket.place, error))
            } else {
                updateNotification(getString(R.string.ticket_service_printed, ticket.place))
            }
        }
    }

    // ─── HTTP / notification glue ───────────────────────────────────────────────────────────────

    private fun open(url: String, readTimeout: Int): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            this.readTimeout = readTimeout
            useCaches = false
            CookieManager.getInstance().getCookie(url)?.let { setRequestProperty("Cookie", it) }
        }

    /**
     * The interrupt sent by onDestroy lands here and is swallowed, which also clears the flag. The
     * loop then re-checks running and exits instead of sleeping out the full backoff.
     */
    private fun sleep(ms: Long) = try { Thread.sleep(ms) } catch (e: InterruptedException) { }

    private fun notification(text: String): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. SINGLE_TOP reuses the
        // activity if it is already on top.
        val tap = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_print)
            .setContentTitle(getString(R.string.ticket_service_title))
            .setContentText(text)
            .setContentIntent(tap)
            .setOngoing(true)
            .setSilent(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    private fun updateNotification(text: String) {
        // Updates from the worker or from print callbacks after destruction are dropped, so no
        // notification is re-posted for a stopped service.
        if (!running) return
        try {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIFICATION_ID, notification(text))
        } catch (e: SecurityException) {
            // Ignored: printing does not depend on the status notification.
        }
    }

    private fun waitingText(config: TicketConfig) = getString(
        if (config.enabled) R.string.ticket_service_waiting else R.string.ticket_service_waiting_sound)

    companion object {
        private const val TAG = "JodMenuTickets"
        private const val CHANNEL_ID = "tickets"
        private const val NOTIFICATION_ID = 41

        private const val STREAM_PATH = "/api/store/orders/stream"
        private const val ORDERS_PATH = "/api/store/orders"

        private const val MIN_BACKOFF_MS = 2_000L
        private const val MAX_BACKOFF_MS = 30_000L

        // Read timeout for the event stream.
        private const val READ_TIMEOUT_MS = 70_000

        // How far before the app went to the background the catch-up looks back.
        private const val CATCH_UP_SLACK_MS = 60_000L

        // Delay between the chime and the spoken alert.
        private const val SPEAK_AFTER_CHIME_MS = 900L

        /** Creates the low-importance notification channel for the service. */
        private fun createChannel(context: Context) {
            val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notifications.createNotificationChannel(NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.ticket_service_channel),
                NotificationManager.IMPORTANCE_LOW))
        }

        /** Starts the service when the ticket config is active, stops it otherwise. */
        fun sync(context: Context) {
            val app = context.applicationContext
            val intent = Intent(app, TicketPrintService::class.java)
            // sync() is the single place that decides between starting and stopping, based on the
            // saved config.
            if (!TicketConfig.load(app).active) {
                app.stopService(intent)
                return
            }
            try {
                ContextCompat.startForegroundService(app, intent)
            } catch (e: Exception) {
                // The system may refuse the start; don't let that reach the caller.
                Log.w(TAG, "start failed", e)
            }
        }

        /**
         * Foreground service type: connectedDevice, unless on Android 14+ without the
         * BLUETOOTH_CONNECT permission, where specialUse is used instead.
         */
        private fun serviceType(context: Context): Int {
            // Below API 31, BLUETOOTH_CONNECT does not exist as a runtime permission, so it counts
            // as granted.
            return if (BluetoothAccess.canConnect(context) ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            }
        }
    }
}
