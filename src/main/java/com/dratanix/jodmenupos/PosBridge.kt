package com.dratanix.jodmenupos

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.dratanix.jodmenupos.printing.PrintQueue
import com.dratanix.jodmenupos.ticket.TicketConfig
import com.dratanix.jodmenupos.ticket.TicketLedger

import org.json.JSONObject

/**
 * The [JavascriptInterface] the web page talks to. Every call is guarded by
 * isTrustedPage().
 */
class PosBridge(private val activity: MainActivity,
                private val webView: WebView,
                private val sound: AlertSound) {

    /**
     * JavascriptInterface calls arrive off the main thread, so anything touching the activity or
     * the WebView is posted through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private val prefs = AppPrefs(activity)

    /** Configured printer names, or empty for an untrusted page. */
    @JavascriptInterface
    fun printerName(): String =
        if (activity.isTrustedPage()) prefs.printerSetup.names else ""

    /** Print a PNG (base64) as a 'receipt'; see [printImageTo]. */
    @JavascriptInterface
    fun printImage(base64Png: String?, jobId: String?) =
        printImageTo(base64Png, jobId, "receipt", null)

    /**
     * Print a PNG (base64) to the printer that owns (kind, station).
     *
     * Asynchronous: the result comes back via the jodmenupos:printed event.
     *
     * @param station the station column; an empty one counts as none.
     */
    @JavascriptInterface
    fun printImageTo(base64Png: String?, jobId: String?, kind: String?, station: String?) {
        val job = jobId.orEmpty()
        if (!activity.isTrustedPage()) return
        // An empty image still gets a jodmenupos:printed event with an error, so the page's job
        // always receives a result. An untrusted page gets no event at all.
        if (base64Png.isNullOrEmpty()) {
            dispatchPrinted(job, "รูปใบเสร็จเสีย ลองพิมพ์อีกครั้ง")
            return
        }
        // An empty station is passed as null, so "" and a missing station pick the same printer.
        val printer = prefs.printerSetup.printerFor(kind.orEmpty(), station?.ifEmpty { null })
        // The callback's argument is the error text, or null on success. dispatchPrinted turns it
        // into the ok flag.
        PrintQueue.printPng(activity, base64Png, printer, kind) { dispatchPrinted(job, it) }
    }

    /** The head width, in dots, of the printer for (kind, station); 0 if none. */
    @JavascriptInterface
    fun printerDots(kind: String?, station: String?): Int {
        if (!activity.isTrustedPage()) return 0
        return prefs.printerSetup
            .printerFor(kind.orEmpty(), station?.ifEmpty { null })
            ?.dots ?: 0
    }

    /** Whether a station ticket must be split per-column before printing. */
    @JavascriptInterface
    fun stationSplit(): Boolean {
        if (!activity.isTrustedPage()) return false
        val printerSetup = prefs.printerSetup
        val ticket = TicketConfig.load(activity)
        return printerSetup.needsStationSplit(ticket.stationOrder)
    }

    /**
     * This is the one call not checked with isTrustedPage(). It only returns a constant.
     */
    @JavascriptInterface
    fun version(): Int = BRIDGE_VERSION

    @JavascriptInterface
    fun openSettings() {
        if (!activity.isTrustedPage()) return
        main.post { activity.startActivity(Intent(activity, SettingsActivity::class.java)) }
    }

    @JavascriptInterface
    fun chime() {
        if (activity.isTrustedPage()) sound.chime()
    }

    /** Whether the device can speak the page's announcements itself. */
    @JavascriptInterface
    fun canSpeak(): Boolean = activity.isTrustedPage() && sound.canSpeak

    @JavascriptInterface
    fun speak(text: String?) {
        if (activity.isTrustedPage() && text != null) sound.speak(text)
    }

    @JavascriptInterface
    fun openSpeechSettings() {
        if (!activity.isTrustedPage()) return
        main.post { activity.openSpeechSettings() }
    }

    /** Store the page's ticket configuration, if it parses. */
    @JavascriptInterface
    fun setTicketConfig(json: String?) {
        if (!activity.isTrustedPage() || json == null) return
        // The config is parsed before it is saved, so text that fails to parse never replaces the
        // stored config.
        val parsed = TicketConfig.parse(json, prefs.baseUrl) ?: return
        TicketConfig.save(activity, json)
        // The trust check and parse run on the calling thread. Only the activity callback goes to
        // the main thread.
        main.post { activity.onTicketConfigChanged(parsed.enabled) }
    }

    /** Claim a ticket id in the ledger; true for an untrusted page or no id. */
    @JavascriptInterface
    fun claimTicket(id: String?): Boolean =
        !activity.isTrustedPage() || id == null || TicketLedger.claim(id)

    /** Whether the app is still subject to battery optimisation. */
    @JavascriptInterface
    fun batteryOptimized(): Boolean = activity.isTrustedPage() && activity.isBatteryOptimized()

    @JavascriptInterface
    fun openBatterySettings() {
        if (!activity.isTrustedPage()) return
        main.post { activity.openBatterySettings() }
    }

    /**
     * Run Google sign-in on the main thread. The result comes back through
     * the jodmenupos:google window event rather than a return value.
     */
    @JavascriptInterface
    fun googleSignIn(clientId: String?, requestId: String?) {
        if (!activity.isTrustedPage() || requestId == null) return
        // Only a non-empty id ending in the Google OAuth client suffix is passed on. Anything else
        // answers the request at once with an error.
        if (clientId.isNullOrEmpty() || !clientId.endsWith(".apps.googleusercontent.com")) {
            // Refuse a client id that is not a Google OAuth one.
            dispatch("jodmenupos:google", JSONObject()
                .put("requestId", requestId)
                .put("credential", JSONObject.NULL)
                .put("error", "ตั้งค่า Google ของเว็บไม่ถูกต้อง"))
            return
        }
        // Sign-in starts on the main thread. Its result still goes through dispatch, which posts
        // again before touching the WebView.
        main.post {
            GoogleSignIn.start(activity, clientId) { credential, error ->
                dispatch("jodmenupos:google", JSONObject()
                    .put("requestId", requestId)
                    .put("credential", credential ?: JSONObject.NULL)
                    .put("error", error ?: JSONObject.NULL))
            }
        }
    }

    /** Open the system print sheet (A4) for the page the user is looking at. */
    @JavascriptInterface
    fun printPage(title: String?) {
        if (!activity.isTrustedPage()) return
        // The title is trimmed, then cut to 60 chars. For example, "  Bill 12  " becomes "Bill
        // 12". A null or blank title becomes "JodMenu".
        val name = title?.trim()?.take(60).orEmpty().ifEmpty { "JodMenu" }
        main.post {
            // The activity can be destroyed between posting this and running it.
            if (activity.isDestroyed) return@post
            val pm = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
            pm.print(name, webView.createPrintDocumentAdapter(name), PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
        }
    }

    /** Fire a window CustomEvent on the page with [detail] as its detail. */
    private fun dispatch(event: String, detail: JSONObject) {
        // The event name is quoted as a JS string. The detail goes in as JSON text, which is a
        // valid JS object literal.
        val js = "window.dispatchEvent(new CustomEvent(${JSONObject.quote(event)},{detail:$detail}));"
        // The script runs on the main thread, and only while the activity is alive. Otherwise the
        // event is dropped.
        main.post { if (!activity.isDestroyed) webView.evaluateJavascript(js, null) }
    }

    /**
     * ok is true exactly when error is null. In that case the error field is sent as JSON null.
     */
    private fun dispatchPrinted(jobId: String, error: String?) = dispatch(
        "jodmenupos:printed",
        JSONObject().put("jobId", jobId).put("ok", error == null).put("error", error ?: JSONObject.NULL))

    companion object {
        /** Interface version, reported to the page by [version]. */
        const val BRIDGE_VERSION = 7

        // The JS-visible object name.
        const val NAME = "JodMenuPOS"
    }
}
