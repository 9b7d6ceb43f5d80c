package com.dratanix.jodmenupos.printing

data class PrinterSetup(
    val printers: List<Printer> = emptyList(),
    val routes: Map<String, String> = emptyMap(),
) {
    val names: String get() = printers.joinToString(" · ") { it.name }

    /** The printer that serves a [kind] ([RECEIPT]/[TICKET]) for [station] (or the
     *  default ticket route when null). Falls back to the first printer when no route
     *  matches; null only when no printers are configured. */
    fun printerFor(kind: String, station: String?): Printer? {
        // Returns null only here; any non-empty list always yields a printer.
        if (printers.isEmpty()) return null
        val wanted = when (kind) {
            // A station with no route of its own falls back to the default ticket route.
            TICKET -> if (station != null) routes[stationKey(station)] ?: routes[TICKET] else routes[TICKET]
            else -> routes[RECEIPT]
        }
        // A missing route, or one naming an address not in the list, resolves to the first
        // printer.
        return printers.firstOrNull { it.address == wanted } ?: printers.first()
    }

    /** The printer that a route key prints to. */
    fun printerOfRoute(key: String): Printer? = when {
        key == RECEIPT -> printerFor(RECEIPT, null)
        // A key such as "station:bar" resolves through the route for station "bar".
        key.startsWith(STATION_PREFIX) -> printerFor(TICKET, key.removePrefix(STATION_PREFIX))
        else -> printerFor(TICKET, null)
    }

    /** True when the configured routes send different stations' tickets to different
     *  printers. */
    fun needsStationSplit(stationOrder: List<String>?): Boolean {
        if (printers.size <= 1 || stationOrder == null) return false
        // Stations are compared by the printer they actually resolve to, so routes that all fall
        // back to the same printer never count as a split.
        return stationOrder.map { printerFor(TICKET, it)?.address }.distinct().size > 1
    }

    /**
     * Overwrites any existing route under the same key.
     */
    fun withRoute(key: String, address: String): PrinterSetup =
        copy(routes = routes + (key to address))

    /**
     * Adds the printer if its address is absent and removes it if present; adding once MAX
     * printers exist returns this setup unchanged.
     */
    fun toggle(address: String, name: String, defaultDots: Int): PrinterSetup =
        if (printers.any { it.address == address }) {
            copy(
                printers = printers.filterNot { it.address == address },
                // A removed printer can't be a route target.
                routes = routes.filterValues { it != address },
            )
        } else if (printers.size >= MAX) {
            this // cap reached
        } else {
            copy(printers = printers + Printer(address, name, defaultDots, false))
        }

    fun update(address: String, fn: (Printer) -> Printer): PrinterSetup =
        copy(printers = printers.map { if (it.address == address) fn(it) else it })

    companion object {
        const val KIND_TICKET = "ticket"
        const val MAX = 3
        const val RECEIPT = "receipt"
        const val TICKET = "ticket"
        const val STATION_PREFIX = "station:"
        fun stationKey(station: String) = STATION_PREFIX + station
    }
}
