/*
 * Exercises MainActivity and its PosBridge under Robolectric, with two paired printers saved
 * before each launch. The tests call bridge methods as the page would. They then check what
 * reached the page through TestKit events, what each printer got through TestKit's recorded jobs,
 * and what the activity started through its shadow. A shadow PrintManager records print-sheet
 * requests. Some tests move the shown page off the chosen site and check that the bridge then
 * gives empty answers and sends nothing to the page.
 */
package com.dratanix.jodmenupos

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.PowerManager
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.dratanix.jodmenupos.TestKit.BAR
import com.dratanix.jodmenupos.TestKit.KITCHEN
import com.dratanix.jodmenupos.TestKit.app
import com.dratanix.jodmenupos.printing.BluetoothAccess
import com.dratanix.jodmenupos.printing.EscPosRaster
import com.dratanix.jodmenupos.printing.PrintErrors
import com.dratanix.jodmenupos.printing.PrinterSetup
import com.dratanix.jodmenupos.ticket.AppVisibility
import com.dratanix.jodmenupos.ticket.TicketConfig
import com.dratanix.jodmenupos.ticket.TicketPrintService
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/** The system print sheet, recorded: Robolectric's does nothing. */
@Implements(PrintManager::class)
class PrintSheetShadow {
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        // Records the job name and attributes, and hands back no PrintJob.
        asked += name to attributes
        return null
    }

    companion object {
        /**
         * Kept in the companion so tests can read what the shadow instance saw.
         */
        val asked = mutableListOf<Pair<String, PrintAttributes?>>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintSheetShadow::class])
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var web: WebView
    private lateinit var bridge: PosBridge

    @Before
    fun launch() {
        // Two printers saved as the settings screen saves them; the bar station goes to the 80 mm one.
        TestKit.pairPrinters(KITCHEN to "Kitchen", BAR to "Bar")
        // Both printers start at 384 dots. Bar is then set to 576 dots with cutting, and the bar
        // station is routed to it.
        AppPrefs(app).printerSetup = PrinterSetup()
            .toggle(KITCHEN, "Kitchen", 384).toggle(BAR, "Bar", 384)
            .update(BAR) { it.copy(dots = 576, cuts = true) }
            .withRoute(PrinterSetup.stationKey("bar"), BAR)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup() runs create, start and resume, so onStart has already loaded the base URL.
        controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        activity = controller.get()
        web = activity.requireViewById(R.id.web)
        bridge = shadowOf(web).getJavascriptInterface(PosBridge.NAME) as PosBridge
    }

    private fun event(name: String) = TestKit.event(web, name)

    /**
     * Builds an all-black PNG of the given size and base64-encodes it, the form in which the page
     * passes images.
     */
    private fun png(width: Int, height: Int): String {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLACK)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    /**
     * A minimal request. PageClient reads only the URL and the main-frame flag.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reports a page start off the chosen site, which sets pageUrl so that isTrustedPage turns
     * false.
     */
    private fun leaveSite() = shadowOf(web).webViewClient.onPageStarted(web, "https://evil.example/", null)

    @Test
    fun launcherLoadsTheSiteWithTheBridge() {
        // localSite is unset, so the launch loads production.
        assertEquals(AppPrefs.PRODUCTION_URL, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertEquals(7, bridge.version())
        assertTrue(AppVisibility.foreground)
    }

    @Test
    fun printImageToSendsEscPosToTheRoutedPrinter() {
        // The arguments are the image, job id, kind and station.
        bridge.printImageTo(png(200, 40), "j1", "ticket", "bar")

        val detail = TestKit.await { event("jodmenupos:printed") }
        assertEquals("j1", detail.getString("jobId"))
        assertTrue(detail.getBoolean("ok"))
        assertTrue(detail.isNull("error"))
        val feed = EscPosRaster.feedLinesFor("ticket", true)
        // The bar route sends the job to Bar at 576 dots. The expected values are 72 (576 / 8), 40
        // rows, 200 × 40 = 8000, the ticket feed and true for cutting.
        assertEquals(listOf(EscPosJob(576 / 8, 40, 200 * 40, feed, true)), TestKit.awaitJobs(BAR))
        // Kitchen gets nothing, because only the bar station was routed.
        assertTrue(TestKit.jobs(KITCHEN).isEmpty())
    }

    @Test
    fun printFailuresReachThePageInThai() {
        fun failure(png: String?): String {
            bridge.printImageTo(png, "j2", "receipt", null)
            // Waits for an event that carries an error.
            val detail = TestKit.await { event("jodmenupos:printed")?.takeIf { !it.isNull("error") } }
            assertFalse(detail.getBoolean("ok"))
            // Replaces the WebView's last evaluated script before the next failure is triggered.
            web.evaluateJavascript("", null)
            return detail.getString("error")
        }
        assertEquals(PrintErrors.BAD_IMAGE, failure(""))
        // Both malformed inputs give BAD_IMAGE.
        assertEquals(PrintErrors.BAD_IMAGE, failure("bm90IGEgcG5n"))
        shadowOf(BluetoothAccess.adapter(app)).setEnabled(false)
        assertEquals(PrintErrors.BLUETOOTH_OFF, failure(png(10, 10)))
        AppPrefs(app).printerSetup = PrinterSetup()
        // Bluetooth is still off here, yet NO_PRINTER comes back, so an empty setup is reported
        // before the adapter state.
        assertEquals(PrintErrors.NO_PRINTER, failure(png(10, 10)))
    }

    @Test
    fun pageLearnsThePrintersAndAnUntrustedPageNothing() {
        // Printer names are joined with " · ".
        assertEquals("Kitchen · Bar", bridge.printerName())
        assertEquals(576, bridge.printerDots("ticket", "bar"))
        // The bar station gets Bar's 576 dots. A receipt with no station gets 384.
        assertEquals(384, bridge.printerDots("receipt", ""))
        assertFalse(bridge.stationSplit())
        TicketConfig.save(app, """{"enabled":true,"apiUrl":"${AppPrefs.PRODUCTION_URL}","stationOrder":["ครัว","bar"]}""")
        // stationSplit turns true once a saved config on the production site lists stations.
        assertTrue(bridge.stationSplit())

        leaveSite()
        assertEquals("", bridge.printerName())
        assertEquals(0, bridge.printerDots("ticket", "bar"))
        assertFalse(bridge.stationSplit())
        assertTrue(bridge.claimTicket("untrusted"))
        bridge.printImageTo("", "j3", "receipt", null)
        bridge.openSettings()
        // Gives posted work a chance to run before the checks that nothing reached the page or
        // started a screen.
        TestKit.await(1) { Unit }
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun soundChimesAndSpeaksOnceTheEngineIsReady() {
        bridge.chime()
        // The chime plays at once and does not wait for the speech engine.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)

        assertFalse(bridge.canSpeak())
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("th-TH"))
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Once Thai is available and init reports SUCCESS, setLanguage returns at least
        // LANG_AVAILABLE, so canSpeak becomes true.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(bridge.canSpeak())
        bridge.speak("โต๊ะ 5 เรียกพนักงาน")
        assertEquals("โต๊ะ 5 เรียกพนักงาน", shadowOf(tts).lastSpokenText)
    }

    @Test
    fun ticketConfigIsStoredAndRunsTheService() {
        val service = ComponentName(app, TicketPrintService::class.java)
        // Drains earlier stop records, so that nextStoppedService below sees only this test's
        // stop.
        generateSequence { shadowOf(app).nextStoppedService }.count()

        bridge.setTicketConfig("""{"enabled":true,"apiUrl":"https://other.example"}""")
        // An apiUrl on another host is refused, and the stored config stays OFF.
        assertEquals(TicketConfig.OFF, TicketConfig.load(app))

        // The trailing slash is accepted, because isAllowedUrl compares only scheme, host and
        // port.
        bridge.setTicketConfig("""{"enabled":true,"chime":true,"apiUrl":"${AppPrefs.PRODUCTION_URL}/"}""")
        TestKit.await(1) { Unit }
        assertTrue(TicketConfig.load(app).enabled)
        assertEquals(service, shadowOf(app).nextStartedService.component)

        bridge.setTicketConfig("""{"enabled":false,"apiUrl":"${AppPrefs.PRODUCTION_URL}"}""")
        TestKit.await(1) { Unit }
        // enabled false leaves the config inactive, and the service is stopped.
        assertFalse(TicketConfig.load(app).active)
        assertEquals(service, shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun claimAndBatteryState() {
        assertTrue(bridge.claimTicket("x"))
        // The same id can be claimed only once: true the first time, false after.
        assertFalse(bridge.claimTicket("x"))

        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        // batteryOptimized is the inverse of isIgnoringBatteryOptimizations.
        assertTrue(bridge.batteryOptimized())
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        assertFalse(bridge.batteryOptimized())
    }

    @Test
    fun pageOpensScreensAndThePrintSheet() {
        fun opened(call: () -> Unit): Intent {
            call()
            TestKit.await(1) { Unit }
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(SettingsActivity::class.java.name, opened(bridge::openSettings).component!!.className)
        val battery = opened(bridge::openBatterySettings)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:${app.packageName}", battery.dataString)
        assertEquals("com.android.settings.TTS_SETTINGS", opened(bridge::openSpeechSettings).action)
        bridge.printPage("  Bill 12  ")
        TestKit.await(1) { Unit }
        val (name, attributes) = PrintSheetShadow.asked.single()
        // The name is trimmed, and the sheet asks for A4.
        assertEquals("Bill 12", name)
        assertEquals(PrintAttributes.MediaSize.ISO_A4, attributes!!.mediaSize)
    }

    @Test
    fun failedLoadShowsTheErrorView() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val client = shadowOf(web).webViewClient
        // A subresource failure leaves the error view hidden.
        client.onReceivedError(web, request("https://cdn.example/a.js", mainFrame = false), error)
        val errorView = activity.requireViewById<View>(R.id.error_view)
        assertEquals(View.GONE, errorView.visibility)

        client.onReceivedError(web, request(AppPrefs.PRODUCTION_URL), error)
        assertEquals(View.VISIBLE, errorView.visibility)
        assertTrue("ERR_NAME_NOT_RESOLVED" in activity.requireViewById<TextView>(R.id.error_message).text)

        // Retry hides the view and reloads once.
        activity.requireViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, errorView.visibility)
        assertEquals(1, shadowOf(web).reloadInvocations)
        activity.requireViewById<View>(R.id.error_settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun linksOffTheSiteAndFileInputsGoToOtherApps() {
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, request("${AppPrefs.PRODUCTION_URL}/orders")))
        // An off-site main-frame link is taken over (true) and opened with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://maps.example/shop")))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://maps.example/shop", view.dataString)

        var chosen: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // The chooser claims the request and starts the picker for a result.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { chosen = it }, params))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)

        // With no app to take them, the page's user is told.
        shadowOf(app).checkActivities(true)
        // A tel: URI has no host, so isAllowedUrl fails and it goes outside. With no app to take
        // it, the toast appears.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:021234567")))
        assertEquals(app.getString(R.string.no_app_for_link), ShadowToast.getTextOfLatestToast())
        // chosen starts non-null, so a null afterwards proves the callback was answered with null.
        chosen = arrayOf()
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { chosen = it }, params)
        assertNull(chosen)
        assertEquals(app.getString(R.string.no_file_picker), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInThePageAndVisibilityIsRecorded() {
        shadowOf(web).setCanGoBack(true)
        // With history behind it, back moves the page back instead of finishing.
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)

        // Stopping records the background state, and starting again records the foreground state.
        controller.pause().stop()
        assertFalse(AppVisibility.foreground)
        controller.restart().start().resume()
        assertTrue(AppVisibility.foreground)
    }
}
