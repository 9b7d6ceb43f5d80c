/*
 * Plain JUnit checks of the rules the jobs use: printer routing and its limit, EscPosRaster's ink
 * test, banding and feed or cut choice, AppPrefs.isAllowedUrl, TicketConfig.parse and
 * OrderTicket's kitchen tickets. Each test builds its inputs inline, and no Android runtime is set
 * up.
 */
package com.dratanix.jodmenupos

import com.dratanix.jodmenupos.printing.EscPosRaster
import com.dratanix.jodmenupos.printing.MonoImage
import com.dratanix.jodmenupos.printing.PrinterSetup
import com.dratanix.jodmenupos.ticket.OrderTicket
import com.dratanix.jodmenupos.ticket.TicketConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: routing, ESC/POS, the site check, ticket config and kitchen tickets. */
class RulesTest {
    /**
     * Kitchen at 384 dots is added first, so it takes any kind without a route. The tests reuse
     * this value, relying on toggle and withRoute to return new setups.
     */
    private val two = PrinterSetup().toggle("K", "Kitchen", 384).toggle("B", "Bar", 576)

    @Test
    fun printerRouting() {
        val routed = two.withRoute("ticket", "B").withRoute(PrinterSetup.stationKey("bar"), "K")
        // The station key for bar reads "station:bar". A station route beats the kind route, so a
        // bar ticket lands on K although tickets route to B.
        assertEquals("K", routed.printerFor("ticket", "bar")!!.address)
        assertEquals("B", routed.printerFor("ticket", "grill")!!.address) // no station route: the ticket's
        assertEquals("K", routed.printerFor("receipt", null)!!.address) // no route: the first printer
        assertNull(PrinterSetup().printerFor("ticket", null))
        assertEquals("K", routed.printerOfRoute("station:bar")!!.address)
        assertEquals("B", routed.printerOfRoute("ticket")!!.address)

        // Grill and sushi both fall back to the ticket route on B, so no split is needed; grill on
        // B with bar on K needs one.
        assertFalse(routed.needsStationSplit(listOf("grill", "sushi")))
        assertTrue(routed.needsStationSplit(listOf("grill", "bar")))
        assertFalse(routed.needsStationSplit(null))
        // Removing a printer drops its routes; past MAX nothing is added.
        assertEquals(mapOf("station:bar" to "K"), routed.toggle("B", "Bar", 384).routes)
        val full = two.toggle("F", "Front", 384)
        assertEquals(full, full.toggle("S", "Spare", 384))
    }

    @Test
    fun escPosRaster() {
        // Pixels are ARGB: transparent is paper, half-transparent black is still ink, and opaque
        // light grey is not.
        assertFalse(EscPosRaster.isDark(0x00000000)) // transparent is paper
        assertTrue(EscPosRaster.isDark(0x80000000.toInt()))
        assertFalse(EscPosRaster.isDark(0xFFC0C0C0.toInt()))
        // A 10 px row on an 8-dot head is clipped; a 2 px one is padded with white.
        val black = 0xFF000000.toInt()
        assertEquals(8, (0 until 8).count { EscPosRaster.toMono(IntArray(10) { black }, 10, 1, 8).isBlack(it, 0) })
        assertEquals(2, (0 until 8).count { EscPosRaster.toMono(IntArray(2) { black }, 2, 1, 8).isBlack(it, 0) })

        val tall = EscPosRaster.encode(MonoImage(300, 300, BooleanArray(300 * 300) { true }), feedLines = 4, cut = true)
        val jobs = TestKit.parse(tall)
        // 300 px rounds up to 38 bytes (304 bits) per row, and the ink is exactly 300 times 300,
        // so the padding bits stay white.
        assertEquals(listOf(EscPosJob(38, 300, 300 * 300, 4, true)), jobs)
        // The band height's low byte sits 6 bytes into each GS v 0 header, after the 2-byte ESC @.
        // Bands of 128, 128 and 44 rows make 300.
        assertEquals(listOf(128, 128, 44), listOf(2 + 6, 2 + 8 + 38 * 128 + 6, 2 + 16 + 38 * 256 + 6).map { tall[it].toInt() and 0xFF })
        assertFalse(TestKit.parse(EscPosRaster.fromPixels(IntArray(4) { black }, 2, 2, 8, 3, false)).single().cut)
        assertEquals(1, MonoImage(1, 3, booleanArrayOf(true, false, false)).trimBottom().height)

        assertEquals(EscPosRaster.CUT_FEED_LINES, EscPosRaster.feedLinesFor("receipt", true))
        assertEquals(EscPosRaster.TICKET_FEED_LINES, EscPosRaster.feedLinesFor("ticket", false))
        assertEquals(EscPosRaster.FEED_LINES, EscPosRaster.feedLinesFor(null, false))
        assertTrue(EscPosRaster.cutsPaper(576, false))
        assertFalse(EscPosRaster.cutsPaper(384, false))
    }

    @Test
    fun siteCheck() {
        val site = "https://shop.example"
        // Host case is ignored, an explicit 443 equals the https default, and path and query do
        // not matter.
        assertTrue(AppPrefs.isAllowedUrl("https://SHOP.example:443/pos?x=1", site))
        // Scheme, port and the whole host must each match; a longer host that begins with the
        // site's is refused.
        assertFalse(AppPrefs.isAllowedUrl("http://shop.example", site))
        assertFalse(AppPrefs.isAllowedUrl("https://shop.example:8443", site))
        assertFalse(AppPrefs.isAllowedUrl("https://shop.example.evil.test", site))
        assertTrue(AppPrefs.isAllowedUrl("http://localhost:3000/api", AppPrefs.LOCAL_URL))
        assertFalse(AppPrefs.isAllowedUrl("http://localhost/api", AppPrefs.LOCAL_URL))
        listOf(null, "not a url", "javascript:alert(1)").forEach { assertFalse(AppPrefs.isAllowedUrl(it, site)) }
    }

    @Test
    fun ticketConfigParse() {
        val site = "https://shop.example"
        val config = TicketConfig.parse("""{"voice":true,"apiUrl":"https://shop.example/api/","stations":["bar"],
            "menuStations":{"m2":"bar"},"stationOrder":["ครัว"],"splitStations":["ครัว","bar"]}""", site)!!
        assertEquals("https://shop.example/api", config.apiUrl)
        // Voice alone makes the config active while enabled stays false; the trailing slash of
        // apiUrl is dropped.
        assertTrue(config.active && !config.enabled && config.serviceAlerts)
        assertEquals(listOf("bar"), config.stations)
        assertEquals("bar", config.stationOf("m2"))
        assertEquals(TicketConfig.DEFAULT_STATION, config.stationOf("m9"))
        assertNull(config.stationOrder) // one station is no order
        assertEquals(listOf("ครัว", "bar"), config.splitStations)
        // An API on another origin, an enabled config with no API URL, and broken JSON each parse
        // to null.
        assertNull(TicketConfig.parse("""{"enabled":true,"apiUrl":"https://other.example"}""", site))
        assertNull(TicketConfig.parse("""{"enabled":true}""", site))
        assertNull(TicketConfig.parse("{", site))
    }

    @Test
    fun kitchenTickets() {
        val config = TicketConfig.parse("""{"enabled":true,"apiUrl":"https://s.example",
            "menuStations":{"m2":"bar"},"splitStations":["ครัว","bar"]}""", "https://s.example")!!
        val order = JSONObject("""{"id":"ord-9f3a","type":"PICKUP","queueNumber":12,"customer":{"name":"Ann"},
            "note":"","items":[{"menuId":"m1","name":"Pad Thai","options":[{"group":"Size","name":"L"},
            {"name":"egg"},{"group":"Size","name":"XL"}]},{"menuId":"m2","name":"Tea","quantity":2,"takeaway":true},
            {"menuId":"m1","name":"Gone","cancelledAt":"2026-01-01T00:00:00Z"}]}""")
        val whole = OrderTicket.from(order, config.copy(splitStations = null))!!
        assertEquals("ticket:ord-9f3a", whole.id)
        // For a pickup the place joins a label, the queue number and the customer name with " · ".
        assertEquals("มารับที่ร้าน · คิว 12 · Ann", whole.place)
        assertEquals("9F3A", whole.ref)
        assertNull(whole.note)
        assertEquals(listOf("Pad Thai", "Tea"), whole.items.map { it.name })
        // Options of one group share a line, "Size: L, XL"; an option without a group gets "+ ".
        assertEquals(listOf("Size: L, XL", "+ egg"), whole.items[0].options)
        assertEquals(2, whole.items[1].quantity)

        val split = OrderTicket.fromAll(order, config, cancelled = true)
        // Each station gets a cancel ticket, in split order, and it lists the cancelled item too.
        // Unmapped m1 takes the default station, which lands on the ครัว ticket.
        assertEquals(listOf("ticket:cancel:ord-9f3a:ครัว", "ticket:cancel:ord-9f3a:bar"), split.map { it.id })
        assertEquals(listOf(listOf("Pad Thai", "Gone"), listOf("Tea")), split.map { t -> t.items.map { it.name } })
        // An item whose station is not in the split list still gets its own ticket.
        val unlisted = OrderTicket.fromAll(order, config.copy(splitStations = listOf("bar", "grill")))
        // Listed stations come first in list order; grill has no items and gets no ticket.
        assertEquals(listOf(listOf("Tea"), listOf("Pad Thai")), unlisted.map { t -> t.items.map { it.name } })
        // Dine-in shows the table; a filter to other stations leaves nothing to print.
        order.put("type", "DINE_IN").put("table", JSONObject().put("name", "T5"))
        assertEquals("T5", OrderTicket.from(order, config)!!.place)
        assertTrue(OrderTicket.fromAll(order, config.copy(stations = listOf("grill"))).isEmpty())
    }
}
