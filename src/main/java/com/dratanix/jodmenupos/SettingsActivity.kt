/*
 * Builds the printer settings screen from AppPrefs and redraws it whenever that state may have
 * changed. Each render step reads the saved PrinterSetup afresh and rebuilds its view group from
 * scratch, so repeat calls leave the screen the same. Bluetooth readiness drives a single action
 * button whose meaning is kept in the action field, and permission results set permissionBlocked.
 * Toggling a printer or picking a route saves first and then redraws. Test prints go through
 * PrintQueue, with the result posted back to the UI thread. The site choice is written straight to
 * prefs, and MainActivity loads it on its next start.
 */
package com.dratanix.jodmenupos

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.dratanix.jodmenupos.printing.BluetoothAccess
import com.dratanix.jodmenupos.printing.PrintQueue
import com.dratanix.jodmenupos.printing.Printer
import com.dratanix.jodmenupos.printing.PrinterSetup
import com.dratanix.jodmenupos.printing.TestPage
import com.dratanix.jodmenupos.ticket.TicketConfig

/**
 * The printer settings: Bluetooth state, the chosen printers and their paper, the routes of receipts,
 * tickets and stations, test prints, and the site the main screen loads.
 */
class SettingsActivity : Activity() {

    private lateinit var prefs: AppPrefs
    private lateinit var btStatus: TextView
    private lateinit var btAction: Button
    private lateinit var deviceList: LinearLayout
    private lateinit var selectedPrinter: TextView
    private lateinit var printerSection: View
    private lateinit var printerCards: LinearLayout
    private lateinit var routeSection: View
    private lateinit var routeHint: View
    private lateinit var routeList: LinearLayout

    /** What [btAction] does now: one of its string ids, or null when Bluetooth is ready. */
    private var action: Int? = null

    /** Set once the system refuses the permissions without asking, so only the app's settings help. */
    private var permissionBlocked = false

    /**
     * Binds the views once. The listeners read prefs and fields only when they fire, so they see
     * later edits.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        prefs = AppPrefs(this)
        btStatus = requireViewById(R.id.bt_status)
        btAction = requireViewById(R.id.bt_action)
        deviceList = requireViewById(R.id.device_list)
        selectedPrinter = requireViewById(R.id.selected_printer)
        printerSection = requireViewById(R.id.printer_section)
        printerCards = requireViewById(R.id.printer_cards)
        routeSection = requireViewById(R.id.route_section)
        routeHint = requireViewById(R.id.route_hint)
        routeList = requireViewById(R.id.route_list)

        requireViewById<View>(R.id.back).setOnClickListener { finish() }
        btAction.setOnClickListener { onBluetoothAction() }
        requireViewById<View>(R.id.open_bt_settings).setOnClickListener {
            openOutside(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }
        requireViewById<View>(R.id.refresh).setOnClickListener { render() }

        val site = requireViewById<RadioGroup>(R.id.site)
        // check() runs before the listener is attached, so restoring the saved choice neither
        // writes it back nor shows the toast.
        site.check(if (prefs.localSite) R.id.site_local else R.id.site_production)
        site.setOnCheckedChangeListener { _, id ->
            val local = id == R.id.site_local
            // Only a real change is stored and announced.
            if (local != prefs.localSite) {
                prefs.localSite = local
                Toast.makeText(this, R.string.site_changed, Toast.LENGTH_SHORT).show()
            }
        }
        // Shows the app's versionName next to the bridge's version.
        requireViewById<TextView>(R.id.version).text = getString(R.string.version_line,
            packageManager.getPackageInfo(packageName, 0).versionName, PosBridge.BRIDGE_VERSION)
    }

    /**
     * Redraws on every resume, so changes made in system screens show on return: Bluetooth turned
     * on, permissions granted or devices paired.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Pairs each permission with its grant result by index, and a missing result counts as
        // denied. Example: permissions [A, B] with results [GRANTED] leave B denied.
        val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        // A denied permission that the system won't explain again won't be asked for again either.
        permissionBlocked = denied.any { !shouldShowRequestPermissionRationale(it) }
        // permissionBlocked is recomputed from each result, so a result with nothing denied resets
        // it to false before this redraw.
        render()
    }

    /**
     * Each step reads its own state, so a step can run alone, as pickRoute does with renderRoutes.
     */
    private fun render() {
        renderBluetooth()
        renderDevices()
        renderPrinters()
        renderRoutes()
    }

    // ─── Bluetooth ──────────────────────────────────────────────────────────────────────────────

    private fun renderBluetooth() {
        val adapter = BluetoothAccess.adapter(this)
        // The first matching case wins, in this order: no adapter, no permission, adapter off. A
        // device with Bluetooth off and no permission therefore shows the permission step first.
        val (status, next) = when {
            // A null next hides the button, because nothing in the app can supply an adapter.
            adapter == null -> R.string.status_no_bluetooth to null
            // Without permission the button asks again. Once the system has stopped asking, it
            // leads to the app's details page instead.
            !BluetoothAccess.canConnect(this) ->
                if (permissionBlocked) R.string.open_app_permission to R.string.open_app_settings
                else R.string.status_need_permission to R.string.allow_bluetooth
            !adapter.isEnabled -> R.string.status_bluetooth_off to R.string.turn_on_bluetooth
            else -> null to null
        }
        btStatus.visibility = if (status == null) View.GONE else View.VISIBLE
        status?.let { btStatus.setText(it) }
        // Keeps the label's string id so that onBluetoothAction knows what the visible button
        // means.
        action = next
        btAction.visibility = if (next == null) View.GONE else View.VISIBLE
        next?.let { btAction.setText(it) }
    }

    private fun onBluetoothAction() {
        // A null action, when the button is hidden, matches no branch and does nothing.
        when (action) {
            // The answer returns through onRequestPermissionsResult, which redraws.
            R.string.allow_bluetooth -> requestPermissions(BluetoothAccess.runtimePermissions, REQUEST_BLUETOOTH)
            R.string.open_app_settings -> openOutside(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)))
            R.string.turn_on_bluetooth -> openOutside(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        }
    }

    /** The paired devices, or none while they can't be read. */
    private fun pairedDevices(): List<BluetoothDevice>? {
        // Null, not empty, means the list is unreadable. renderDevices then shows no rows at all
        // instead of the "no paired devices" line.
        val adapter = BluetoothAccess.adapter(this) ?: return null
        if (!BluetoothAccess.canConnect(this)) return null
        return try {
            // Devices without a name sort by their address.
            adapter.bondedDevices.orEmpty().sortedBy { it.name ?: it.address }
        } catch (e: SecurityException) {
            null
        }
    }

    // ─── Printers ───────────────────────────────────────────────────────────────────────────────

    private fun renderDevices() {
        val setup = prefs.printerSetup
        deviceList.removeAllViews()
        val devices = pairedDevices()
        // Only a readable, empty list gets the placeholder row.
        if (devices?.isEmpty() == true) deviceList.addView(row(getString(R.string.no_paired_devices), null))
        for (device in devices.orEmpty()) {
            val name = device.name ?: device.address
            // Chosen means the address matches, so a device that shows a new name stays selected.
            val chosen = setup.printers.any { it.address == device.address }
            val text = getString(if (chosen) R.string.device_row_selected else R.string.device_row, name, device.address)
            deviceList.addView(row(text) { toggle(device.address, name) })
        }
        selectedPrinter.text = if (setup.printers.isEmpty()) getString(R.string.no_printer_selected)
            else getString(R.string.selected_printer, setup.names)
    }

    private fun toggle(address: String, name: String) {
        val setup = prefs.printerSetup
        // toggle adds an unchosen device at 384 dots (58 mm) or removes a chosen one. An unchanged
        // result is taken as the add being refused at PrinterSetup.MAX, so the limit toast appears
        // and nothing is saved.
        val next = setup.toggle(address, name, DOTS_58)
        if (next == setup) {
            Toast.makeText(this, getString(R.string.printer_limit, PrinterSetup.MAX), Toast.LENGTH_SHORT).show()
            return
        }
        prefs.printerSetup = next
        // A full redraw is needed because device rows, printer cards and routes all depend on the
        // printer list.
        render()
    }

    private fun renderPrinters() {
        val printers = prefs.printerSetup.printers
        printerSection.visibility = if (printers.isEmpty()) View.GONE else View.VISIBLE
        printerCards.removeAllViews()
        for (printer in printers) {
            val card = layoutInflater.inflate(R.layout.item_printer, printerCards, false)
            card.requireViewById<TextView>(R.id.printer_title).text = printer.name
            val paper = card.requireViewById<RadioGroup>(R.id.paper)
            // Any width of 576 dots or more shows as 80 mm and anything less as 58 mm. For
            // example, 384 shows as 58 mm.
            paper.check(if (printer.dots >= DOTS_80) R.id.paper_80 else R.id.paper_58)
            // Listeners are attached after the initial check, so filling in the card triggers no
            // save. The same holds for the cut switch below.
            paper.setOnCheckedChangeListener { _, id ->
                update(printer.address) { it.copy(dots = if (id == R.id.paper_80) DOTS_80 else DOTS_58) }
            }
            val cuts = card.requireViewById<CompoundButton>(R.id.printer_cuts)
            cuts.isChecked = printer.cuts
            cuts.setOnCheckedChangeListener { _, on -> update(printer.address) { it.copy(cuts = on) } }
            val result = card.requireViewById<TextView>(R.id.test_result)
            // Only the address is captured. testPrint looks up the saved printer, so paper or cut
            // changes made on this card apply even though update does not redraw.
            card.requireViewById<View>(R.id.test_print).setOnClickListener { testPrint(printer.address, result) }
            printerCards.addView(card)
        }
    }

    /**
     * Saves without redrawing. The card's printer value therefore keeps its first state, so code
     * that needs current values looks the printer up by address.
     */
    private fun update(address: String, fn: (Printer) -> Printer) {
        prefs.printerSetup = prefs.printerSetup.update(address, fn)
    }

    /** Prints the test page on the printer as saved now; the card shows the result. */
    private fun testPrint(address: String, result: TextView) {
        // A printer removed since the card was drawn is skipped without a message.
        val printer = prefs.printerSetup.printers.firstOrNull { it.address == address } ?: return
        result.visibility = View.VISIBLE
        result.setTextColor(getColor(R.color.ink_soft))
        result.setText(R.string.test_printing)
        // The test page is drawn at the printer's dot width. The callback is moved onto the UI
        // thread before it touches the view.
        PrintQueue.printBitmap(this, TestPage.render(printer.dots, printer.name), printer) { error ->
            runOnUiThread {
                // A null error means success.
                result.text = error ?: getString(R.string.test_ok)
                result.setTextColor(getColor(if (error == null) R.color.success else R.color.danger))
            }
        }
    }

    // ─── Routes ─────────────────────────────────────────────────────────────────────────────────

    private fun renderRoutes() {
        val setup = prefs.printerSetup
        // Routes are shown only with two or more printers, but the list is rebuilt even while it
        // is hidden.
        routeSection.visibility = if (setup.printers.size < 2) View.GONE else View.VISIBLE
        routeList.removeAllViews()
        val config = TicketConfig.load(this)
        // stationOrder wins over splitStations. With neither, only the receipt and ticket routes
        // are listed and the hint shows.
        val stations = (config.stationOrder ?: config.splitStations).orEmpty()
        routeHint.visibility = if (stations.isEmpty()) View.VISIBLE else View.GONE
        val routes = listOf(
            PrinterSetup.RECEIPT to getString(R.string.route_receipt),
            PrinterSetup.TICKET to getString(R.string.route_ticket),
        ) + stations.map { PrinterSetup.stationKey(it) to getString(R.string.route_station, it) }
        for ((key, label) in routes) {
            // A route with no printer shows an empty name.
            val text = getString(R.string.route_row, label, setup.printerOfRoute(key)?.name.orEmpty())
            routeList.addView(row(text) { pickRoute(key, label) })
        }
    }

    private fun pickRoute(key: String, label: String) {
        val printers = prefs.printerSetup.printers
        // The dialog lists the printers as they were when it opened, and the tapped index maps
        // into that same list. The setup is read again before the route is written.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.route_pick_title, label))
            .setItems(printers.map { it.name }.toTypedArray()) { _, i ->
                prefs.printerSetup = prefs.printerSetup.withRoute(key, printers[i].address)
                // Only the routes are redrawn, because nothing else on screen depends on them.
                renderRoutes()
            }
            .show()
    }

    // ─── Glue ───────────────────────────────────────────────────────────────────────────────────

    private fun row(text: String, onClick: (() -> Unit)?): TextView =
        TextView(this, null, 0, R.style.Text_JodMenu_Body).apply {
            this.text = text
            // 12 dp in pixels. At density 2.0, that is 24 px above and below.
            val pad = (12 * resources.displayMetrics.density).toInt()
            setPadding(0, pad, 0, pad)
            // A row with no onClick, such as the placeholder, takes no clicks.
            onClick?.let { click -> setOnClickListener { click() } }
        }

    private companion object {
        const val REQUEST_BLUETOOTH = 11
        /**
         * 384 and 576 are the dot widths this screen stores for 58 mm and 80 mm paper.
         */
        const val DOTS_58 = 384
        const val DOTS_80 = 576
    }
}
