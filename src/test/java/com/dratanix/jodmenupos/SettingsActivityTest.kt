/*
 * Robolectric tests of SettingsActivity driven by clicks on its views: the Bluetooth status row,
 * choosing paired printers and their paper, the route list, the test print and the site choice.
 * Every test starts from four paired printers set up by TestKit.pairPrinters. Each result is read
 * back through AppPrefs, the screen's text, the started intents or the bytes PrinterShadow caught
 * per printer address.
 */
package com.dratanix.jodmenupos

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.dratanix.jodmenupos.TestKit.BAR
import com.dratanix.jodmenupos.TestKit.KITCHEN
import com.dratanix.jodmenupos.TestKit.app
import com.dratanix.jodmenupos.printing.BluetoothAccess
import com.dratanix.jodmenupos.printing.PrintErrors
import com.dratanix.jodmenupos.printing.PrinterSetup
import com.dratanix.jodmenupos.ticket.TicketConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Built on each read, so every check reads through AppPrefs what the screen saved.
     */
    private val prefs get() = AppPrefs(app)

    /**
     * Four printers, one more than the limit, so the last tap in the picking test is refused.
     */
    @Before
    fun pair() = TestKit.pairPrinters(KITCHEN to "Kitchen", BAR to "Bar",
        "00:11:22:33:44:03" to "Front", "00:11:22:33:44:04" to "Spare")

    /**
     * setup() runs the activity through create, start and resume, so its views are filled.
     */
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun SettingsActivity.rows(id: Int): List<View> = requireViewById<ViewGroup>(id).let { g ->
        List(g.childCount) { g.getChildAt(it) }
    }

    /**
     * Saved before open(), so the screen shows Kitchen at 384 dots first and Bar at 576 second.
     */
    private fun twoPrinters() {
        prefs.printerSetup = PrinterSetup().toggle(KITCHEN, "Kitchen", 384).toggle(BAR, "Bar", 576)
    }

    @Test
    fun bluetoothStatusOffersTheOneActionThatHelps() {
        // Taken from BluetoothAccess.adapter, the same adapter the screen reads, so toggling it
        // changes the status.
        val adapter = shadowOf(BluetoothAccess.adapter(app))
        adapter.setEnabled(false)
        val screen = open()
        assertEquals(app.getString(R.string.status_bluetooth_off), screen.text(R.id.bt_status))
        assertEquals(app.getString(R.string.turn_on_bluetooth), screen.text(R.id.bt_action))
        // The one action shown asks the system to turn Bluetooth on; Bluetooth settings stay a
        // separate button.
        screen.requireViewById<View>(R.id.bt_action).performClick()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).nextStartedActivity.action)
        screen.requireViewById<View>(R.id.open_bt_settings).performClick()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(screen).nextStartedActivity.action)

        shadowOf(app).denyPermissions(*BluetoothAccess.runtimePermissions)
        // The status is re-read on refresh, so this click makes the denial show.
        screen.requireViewById<View>(R.id.refresh).performClick()
        assertEquals(app.getString(R.string.status_need_permission), screen.text(R.id.bt_status))
        assertEquals(app.getString(R.string.allow_bluetooth), screen.text(R.id.bt_action))
        screen.requireViewById<View>(R.id.bt_action).performClick()
        // The request asks for exactly BluetoothAccess.runtimePermissions, in that order.
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(BluetoothAccess.runtimePermissions.toList(), asked.requestedPermissions.toList())
        // Denied, and the system won't ask again: only the app's settings can help.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // After the denial the action opens the app's own settings page, addressed by a package:
        // URI.
        assertEquals(app.getString(R.string.open_app_permission), screen.text(R.id.bt_status))
        screen.requireViewById<View>(R.id.bt_action).performClick()
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        adapter.setEnabled(true)
        screen.requireViewById<View>(R.id.refresh).performClick()
        // Enabled and granted, the status and its action are hidden.
        assertEquals(View.GONE, screen.requireViewById<View>(R.id.bt_status).visibility)
        assertEquals(View.GONE, screen.requireViewById<View>(R.id.bt_action).visibility)
    }

    @Test
    fun pairedPrintersAreChosenUpToTheLimitAndTheirPaperSaved() {
        val screen = open()
        fun tap(name: String) = screen.rows(R.id.device_list).first { name in (it as TextView).text }.performClick()
        // One row per bonded device.
        assertEquals(4, screen.rows(R.id.device_list).size)
        assertEquals(app.getString(R.string.no_printer_selected), screen.text(R.id.selected_printer))

        tap("Kitchen")
        tap("Bar")
        assertEquals(listOf(KITCHEN, BAR), prefs.printerSetup.printers.map { it.address })
        // New printers start at 384 dots with no cutter; the label joins their names with " · ".
        assertTrue(prefs.printerSetup.printers.all { it.dots == 384 && !it.cuts })
        assertEquals(app.getString(R.string.selected_printer, "Kitchen · Bar"), screen.text(R.id.selected_printer))
        tap("Front")
        tap("Spare")
        // Front fills the third slot; Spare is refused with the limit toast and nothing changes.
        assertEquals(3, prefs.printerSetup.printers.size)
        assertEquals(app.getString(R.string.printer_limit, PrinterSetup.MAX), ShadowToast.getTextOfLatestToast())
        // Tapping a chosen printer again removes it.
        tap("Front")
        assertEquals(2, prefs.printerSetup.printers.size)

        // With Front removed, the second card is Bar.
        val second = screen.rows(R.id.printer_cards)[1]
        second.requireViewById<View>(R.id.paper_80).performClick()
        second.requireViewById<CompoundButton>(R.id.printer_cuts).isChecked = true
        // 80 mm paper sets 576 dots and the cutter switch saves at once; Kitchen's card is
        // untouched.
        assertEquals(Triple("Bar", 576, true), prefs.printerSetup.printers[1].let { Triple(it.name, it.dots, it.cuts) })
        assertEquals(384, prefs.printerSetup.printers[0].dots)
    }

    @Test
    fun routesSendEachKindAndStationToAPrinter() {
        twoPrinters()
        // Two stations in stationOrder give one route row each after receipt and ticket.
        TicketConfig.save(app, """{"enabled":true,"apiUrl":"${AppPrefs.PRODUCTION_URL}","stationOrder":["ครัว","bar"]}""")
        val screen = open()
        assertEquals(View.GONE, screen.requireViewById<View>(R.id.route_hint).visibility)
        val rows = screen.rows(R.id.route_list).map { (it as TextView).text.toString() }
        // No routes yet, so every row names Kitchen, the first printer.
        assertEquals(listOf(
            app.getString(R.string.route_row, app.getString(R.string.route_receipt), "Kitchen"),
            app.getString(R.string.route_row, app.getString(R.string.route_ticket), "Kitchen"),
            app.getString(R.string.route_row, app.getString(R.string.route_station, "ครัว"), "Kitchen"),
            app.getString(R.string.route_row, app.getString(R.string.route_station, "bar"), "Kitchen"),
        ), rows)

        screen.rows(R.id.route_list)[1].performClick()
        // The chooser lists the printers in card order, so item 1 is Bar.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(BAR, prefs.printerSetup.printerFor("ticket", null)!!.address)
        // The bar station has no route of its own and follows the ticket route; receipts stay on
        // Kitchen.
        assertEquals(BAR, prefs.printerSetup.printerFor("ticket", "bar")!!.address)
        assertEquals(KITCHEN, prefs.printerSetup.printerFor("receipt", null)!!.address)
        assertTrue("Bar" in (screen.rows(R.id.route_list)[1] as TextView).text)
    }

    @Test
    fun testPrintInksTheFirstPrinterAndShowsTheResult() {
        twoPrinters()
        val screen = open()
        val card = screen.rows(R.id.printer_cards)[0]
        val result = card.requireViewById<TextView>(R.id.test_result)
        card.requireViewById<View>(R.id.test_print).performClick()
        assertEquals(app.getString(R.string.test_printing), result.text.toString())

        // Test print goes to the card's own printer: 384 dots make 48 bytes per row, and Bar gets
        // nothing.
        val job = TestKit.awaitJobs(KITCHEN).single()
        assertEquals(384 / 8, job.bytesPerRow)
        // More than 300 rows and 5,000 inked dots show a real sample was printed, not a blank.
        assertTrue(job.rows > 300 && job.inkDots > 5_000)
        // The result arrives later, so it is polled while the main looper runs.
        TestKit.await { result.text.toString().takeIf { it == app.getString(R.string.test_ok) } }
        assertTrue(TestKit.jobs(BAR).isEmpty())

        shadowOf(BluetoothAccess.adapter(app)).setEnabled(false)
        card.requireViewById<View>(R.id.test_print).performClick()
        // With Bluetooth off, the card shows PrintErrors.BLUETOOTH_OFF as its result.
        TestKit.await { result.text.toString().takeIf { it == PrintErrors.BLUETOOTH_OFF } }
    }

    @Test
    fun chosenSiteIsWhatTheMainScreenLoads() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = shadowOf(main.get().requireViewById<android.webkit.WebView>(R.id.web))
        // With no choice saved, the main screen loads the production site.
        assertEquals(AppPrefs.PRODUCTION_URL, web.lastLoadedUrl)
        // Paused and stopped, not destroyed, so the later restart reloads the same WebView.
        main.pause().stop()

        val screen = open()
        assertTrue(screen.requireViewById<CompoundButton>(R.id.site_production).isChecked)
        screen.requireViewById<View>(R.id.site_local).performClick()
        assertEquals(app.getString(R.string.site_changed), ShadowToast.getTextOfLatestToast())
        // Choosing local saves LOCAL_URL at once and tells the user by toast.
        assertEquals(AppPrefs.LOCAL_URL, prefs.baseUrl)
        assertEquals(app.getString(R.string.version_line, "1.7", 7), screen.text(R.id.version))

        main.restart().start().resume()
        // Coming back to the main screen loads the newly chosen site.
        assertEquals(AppPrefs.LOCAL_URL, web.lastLoadedUrl)
    }
}
