/*
 * Robolectric tests of TicketPrintService against a StoreServer on the local site. The page's
 * bridge saves a ticket config, MainActivity is stopped, and the service is built from the intent
 * it started. From then on the service reads the store's event stream and prints each order per
 * station on the shadowed printers. It also speaks, chimes and reports in its notification. The
 * second test shows what it does with no session and no server.
 */
package com.dratanix.jodmenupos

import android.app.Notification
import android.app.NotificationManager
import android.speech.tts.TextToSpeech
import android.webkit.CookieManager
import android.webkit.WebView
import com.dratanix.jodmenupos.TestKit.BAR
import com.dratanix.jodmenupos.TestKit.KITCHEN
import com.dratanix.jodmenupos.TestKit.app
import com.dratanix.jodmenupos.printing.PrinterSetup
import com.dratanix.jodmenupos.ticket.TicketPrintService
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import store.StoreServer

@RunWith(RobolectricTestRunner::class)
class TicketPrintServiceTest {
    /**
     * Kept for tearDown, which destroys the service before closing the server.
     */
    private var store: StoreServer? = null
    private var service: ServiceController<TicketPrintService>? = null

    @Before
    fun setUp() {
        TestKit.pairPrinters(KITCHEN to "Kitchen", BAR to "Bar")
        val prefs = AppPrefs(app)
        prefs.localSite = true
        // Station ครัว routes to Kitchen and bar to Bar, so an order with m1 and m2 prints on
        // both.
        prefs.printerSetup = PrinterSetup().toggle(KITCHEN, "Kitchen", 384).toggle(BAR, "Bar", 576)
            .withRoute(PrinterSetup.stationKey("ครัว"), KITCHEN).withRoute(PrinterSetup.stationKey("bar"), BAR)
        // Makes th-TH available to the speech shadow.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("th-TH"))
    }

    @After
    fun tearDown() {
        service?.destroy()
        store?.close()
    }

    /**
     * Each menu id becomes an item with quantity 2 at table โต๊ะ 5.
     */
    private fun order(id: String, vararg menuIds: String) = JSONObject()
        .put("id", id).put("status", "PENDING").put("type", "DINE_IN")
        .put("table", JSONObject().put("name", "โต๊ะ 5"))
        .put("createdAt", Instant.now().toString())
        .put("items", JSONArray(menuIds.map { JSONObject().put("menuId", it).put("name", "เมนู $it").put("quantity", 2) }))

    /** The page stores the ticket config, the screen goes to the background, Android starts the service. */
    private fun startAsThePageAsks(): TicketPrintService {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val bridge = shadowOf(main.get().requireViewById<WebView>(R.id.web)).getJavascriptInterface(PosBridge.NAME) as PosBridge
        bridge.setTicketConfig("""{"enabled":true,"chime":true,"voice":true,"apiUrl":"${AppPrefs.LOCAL_URL}",
            "menuStations":{"m1":"ครัว","m2":"bar"},"stationOrder":["ครัว","bar"]}""")
        // Idles the main looper once, so work posted by setTicketConfig runs before the screen
        // stops.
        TestKit.await(1) { Unit }
        main.pause().stop()
        // Stopping the screen is what starts the service; its intent is read here.
        val started = shadowOf(app).nextStartedService
        assertEquals(TicketPrintService::class.java.name, started.component!!.className)
        service = Robolectric.buildService(TicketPrintService::class.java, started).create().startCommand(0, 1)
        // onInit is called by hand with SUCCESS so the service may speak.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        return service!!.get()
    }

    private fun notificationText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(41)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * Only the last spoken text is kept, so each call must wait before the next event speaks.
     */
    private fun spoken(text: String) = TestKit.await {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText?.takeIf { it == text }
    }

    @Test
    fun ordersFromTheStreamAreAnnouncedAndPrintedPerStation() {
        val server = StoreServer(keepAliveMs = 100).also { store = it }.start()
        // The session cookie for the local site lets the stream in; the second test clears it.
        CookieManager.getInstance().setCookie(AppPrefs.LOCAL_URL, server.sessionCookie)
        // Placed while the app was away: caught up when the stream opens.
        server.hold(order("A1000", "m1"))
        startAsThePageAsks()
        TestKit.await { server.streamsOpened.takeIf { it == 1 } }
        // The held order, m1 only, prints once on Kitchen.
        assertEquals(1, TestKit.awaitJobs(KITCHEN).size)

        // A frame that isn't JSON is passed over; a pretty-printed order arrives over several data: lines.
        server.emit("order.created", "not json")
        val order = order("A1001", "m1", "m2")
        server.hold(order)
        server.emit("order.created", order.toString(2))
        // The order's m1 item makes Kitchen's second job and m2 makes Bar's first, each at its
        // printer's width.
        val kitchen = TestKit.awaitJobs(KITCHEN, 2)[1]
        val bar = TestKit.awaitJobs(BAR).single()
        assertEquals(384 / 8, kitchen.bytesPerRow)
        assertEquals(576 / 8, bar.bytesPerRow)
        assertTrue(kitchen.inkDots > 1000 && bar.inkDots > 1000)
        TestKit.await { notificationText()?.takeIf { it == app.getString(R.string.ticket_service_printed, "โต๊ะ 5") } }
        // Tones so far, to show that later events chime.
        val tones = ShadowToneGenerator.getPlayedTones().size
        spoken("มีออเดอร์ใหม่ โต๊ะ 5")

        // The same order again prints nothing more.
        server.newOrder(order)
        // Events come in order, so once the waiter call is spoken the duplicate has been read and
        // the job counts below are final.
        server.tableRequest("โต๊ะ 7", "WAITER")
        spoken("โต๊ะ 7 เรียกพนักงาน")
        assertEquals(2, TestKit.jobs(KITCHEN).size)
        assertEquals(1, TestKit.jobs(BAR).size)

        server.customerCancel("A1001")
        spoken("โต๊ะ 5 ยกเลิกออเดอร์")
        // A cancel prints one more ticket on each station's printer.
        TestKit.awaitJobs(KITCHEN, 3)
        TestKit.awaitJobs(BAR, 2)
        server.tableRequest("โต๊ะ 7", "BILL")
        spoken("โต๊ะ 7 ขอเช็คบิล")
        server.slipPaid("โต๊ะ 2")
        spoken("โต๊ะ 2 โอนเงินแล้ว")
        assertTrue(ShadowToneGenerator.getPlayedTones().size > tones)
    }

    @Test
    fun signedOutStopsAndADownServerIsRetried() {
        CookieManager.getInstance().removeAllCookies(null)
        val service = startAsThePageAsks()
        // Nothing listens yet: the service says it is reconnecting and tries again.
        TestKit.await { notificationText()?.takeIf { it == app.getString(R.string.ticket_service_reconnecting) } }
        val server = StoreServer().also { store = it }.start()
        // Once the server is up, the service connects without a session, says it is logged out and
        // stops itself.
        TestKit.await { notificationText()?.takeIf { it == app.getString(R.string.ticket_service_logged_out) } }
        TestKit.await { shadowOf(service).isStoppedBySelf.takeIf { it } }
        // No event stream is ever opened.
        assertEquals(0, server.streamsOpened)
    }
}
