/*
 * Turns an order JSON object into kitchen ticket data. build filters the order's items by
 * cancellation and by the configured stations, then maps each remaining item to an Item with
 * grouped option lines and a place label. It returns the ticket together with each kept item's
 * station. from keeps only the ticket, while fromAll hands the pair to split, which copies the
 * ticket once for each split station that has items, then once for each other station that has
 * items. Missing optional fields fall back to defaults or null, but a missing id makes getString
 * throw.
 */
package com.dratanix.jodmenupos.ticket

import org.json.JSONArray
import org.json.JSONObject

/**
 * ใบสั่งครัว parse จาก order JSON ตามการตั้งค่าใน [TicketConfig]
 */
data class OrderTicket(
    val id: String,
    val place: String,
    val kind: String?,
    val station: String?,
    val createdAt: String,
    val ref: String,
    val note: String?,
    val cancelled: Boolean,
    val items: List<Item>,
) {
    /**
     * One printed line item; options are already formatted text lines, not raw option objects.
     */
    data class Item(
        val name: String,
        val quantity: Int,
        val options: List<String>,
        val note: String?,
        val takeaway: Boolean,
    )

    companion object {
        /**
         * An unknown or missing order type maps to null, so kind is left out and placeLabel drops
         * that part.
         */
        private val KIND = mapOf(
            "DELIVERY" to "เดลิเวอรี่",
            "PICKUP" to "มารับที่ร้าน",
            "COUNTER" to "หน้าร้าน",
        )

        /**
         * ใบสั่ง 1 ใบทั้งออเดอร์ หรือ null ถ้าไม่มีรายการสำหรับพิมพ์
         */
        fun from(order: JSONObject, config: TicketConfig, cancelled: Boolean = false): OrderTicket? =
            build(order, config, cancelled)?.first

        /**
         * แยกใบสั่งตามสถานีของรายการ — ได้ 1 ใบต่อสถานีใน `config.splitStations`
         * ที่ออเดอร์มีรายการ แล้ว 1 ใบต่อสถานีอื่นที่มีรายการ (ไม่ตกหล่น).
         * ถ้า `config.splitStations == null` → ไม่แยกเลย (1 ใบเหมือน [from])
         */
        fun fromAll(order: JSONObject, config: TicketConfig, cancelled: Boolean = false): List<OrderTicket> {
            // An order with no printable items yields an empty list instead of a ticket.
            val (whole, itemStations) = build(order, config, cancelled) ?: return emptyList()
            return split(whole, itemStations, config.splitStations)
        }

        /** แบ่ง [whole] เป็นใบตามสถานีของแต่ละรายการ — ทุกสถานีใน [order]
         * ที่มีรายการ ตามด้วยสถานีนอก [order]. [order] == null → ไม่แยก (คืน `[whole]` 1 ใบ) */
        fun split(whole: OrderTicket, itemStations: List<String>, order: List<String>?): List<OrderTicket> {
            if (order == null) return listOf(whole)
            return (order + itemStations).distinct().mapNotNull { st ->
                val itemsForSt = whole.items.filterIndexed { i, _ -> itemStations[i] == st }
                if (itemsForSt.isEmpty()) null
                else whole.copy(id = "${whole.id}:$st", station = st, items = itemsForSt)
            }
        }

        /** build ใบเดียว + สถานีของแต่ละรายการ (ข้าง `items` ตัวนั้น ๆ) — ให้ [split] แบ่งได้ */
        private fun build(order: JSONObject, config: TicketConfig, cancelled: Boolean): Pair<OrderTicket, List<String>>? {
            val id = order.getString("id")
            val stations = config.stations // null = ไม่กรอง (ทุกสถานี)
            // A missing items array gives an empty list; cancelled items are kept only when
            // building a cancel ticket.
            val active = order.optJSONArray("items").objects()
                .filter { cancelled || it.isNull("cancelledAt") }
                .filter { stations == null || config.stationOf(it.optStringOrNull("menuId")) in stations }
            // No surviving items means nothing to print, so the caller gets null.
            if (active.isEmpty()) return null
            val ticket = OrderTicket(
                id = "ticket:${if (cancelled) "cancel:" else ""}$id",
                place = placeLabel(order),
                kind = KIND[order.optString("type")],
                station = stations?.joinToString(" + "),
                createdAt = order.optString("createdAt"),
                ref = id.takeLast(4).uppercase(),
                note = order.optStringOrNull("note"),
                cancelled = cancelled,
                items = active.map {
                    // Absent fields become defaults: empty name, quantity 1, no options and
                    // takeaway false.
                    Item(
                        name = it.optString("name"),
                        quantity = it.optInt("quantity", 1),
                        options = optionLines(it.optJSONArray("options").objects()),
                        note = it.optStringOrNull("note"),
                        takeaway = it.optBoolean("takeaway"),
                    )
                },
            )
            // Built from the same filtered list, so index i here matches items[i].
            val itemStations = active.map { config.stationOf(it.optStringOrNull("menuId")) }
            return ticket to itemStations
        }

        /** สถานที่/ลูกค้า — ทานในร้าน = ชื่อโต๊ะ, หน้าร้าน = คิว,
         * อย่างอื่น = `<ประเภท> · <คิว (เฉพาะรับที่ร้าน)> · <ลูกค้า>` */
        private fun placeLabel(o: JSONObject): String {
            // A missing type is treated as dine-in.
            val type = o.optString("type", "DINE_IN")
            // A queue label is made only when queueNumber is present and not null, e.g. 12 gives
            // คิว 12.
            val queue = if (o.isNull("queueNumber")) null else "คิว ${o.optInt("queueNumber")}"
            if (type == "DINE_IN") {
                // A dine-in order without a table object or table name still gets a fallback
                // label.
                return o.optJSONObject("table")?.optStringOrNull("name") ?: "โต๊ะที่ถูกลบ"
            }
            if (type == "COUNTER") return queue ?: "หน้าร้าน"
            // Null parts are dropped, so a pickup with a queue shows type, queue and customer,
            // while a delivery never shows the queue.
            val parts = listOfNotNull(
                KIND[type],
                queue.takeIf { type == "PICKUP" },
                o.optJSONObject("customer")?.optStringOrNull("name"),
            )
            return parts.joinToString(" · ")
        }

        /** ตัวเลือกของรายการ — group เดียวกันรวมเป็น "ชื่อ: a, b"; ไม่มี group รวมเป็น "+ a, b" */
        private fun optionLines(options: List<JSONObject>): List<String> {
            // LinkedHashMap keeps groups in first-seen order, so lines follow the option order in
            // the JSON.
            val grouped = LinkedHashMap<String, MutableList<String>>()
            val ungrouped = mutableListOf<String>()
            for (opt in options) {
                val name = opt.optString("name")
                val group = opt.optStringOrNull("group")
                if (group != null) grouped.getOrPut(group) { mutableListOf() }.add(name)
                else ungrouped.add(name)
            }
            // Grouped lines come first and all ungrouped options share one trailing line, e.g.
            // Size/L, egg and Size/XL give "Size: L, XL" then "+ egg".
            val lines = grouped.map { (group, names) -> "$group: ${names.joinToString(", ")}" }.toMutableList()
            if (ungrouped.isNotEmpty()) lines.add("+ ${ungrouped.joinToString(", ")}")
            return lines
        }

        private fun JSONArray?.objects(): List<JSONObject> {
            if (this == null) return emptyList()
            // Entries that are not JSON objects are skipped.
            return (0 until length()).mapNotNull { optJSONObject(it) }
        }

        /** ค่า string ที่ไม่ null/ไม่ว่าง (null = ไม่ใส่ในใบ) */
        private fun JSONObject.optStringOrNull(key: String): String? =
            if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
    }
}
