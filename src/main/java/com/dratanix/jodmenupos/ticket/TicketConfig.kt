/*
 * Turns a JSON string kept in private shared preferences into a kitchen display setup, or falls
 * back to an all-off setup. save stores the raw JSON without checking it. load reads it back and
 * runs parse against the base URL from AppPrefs, so a stored value that is malformed or rejected
 * quietly becomes OFF. Callers then route menu ids with stationOf and may apply withPrinterSplit
 * to use stationOrder as splitStations.
 */
package com.dratanix.jodmenupos.ticket

import android.content.Context
import com.dratanix.jodmenupos.AppPrefs
import com.dratanix.jodmenupos.printing.PrinterSetup
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kitchen Display config พร้อม mapping menuId→station
 * apiUrl ต้องผ่าน AppPrefs.isAllowedUrl เทียบกับ URL ฐาน ไม่งั้น parse ได้ null
 * mapping menuId→station อาจว่างได้ (กอง "ครัว" ค่าเริ่มต้น)
 */
data class TicketConfig(
    val enabled: Boolean,
    val chime: Boolean,
    val voice: Boolean,
    /** เตือนงานบริการ (ค่าเริ่มต้นเปิดตอน parse; ไม่นับใน active) */
    val serviceAlerts: Boolean,
    val apiUrl: String,
    /** รายชื่อจอจาก config; null = ไม่มีใน config */
    val stations: List<String>?,
    /** menuId → station */
    val menuStations: Map<String, String>,
    /**
     * รายการสถานีที่พิมพ์แยก;
     * null = ไม่มี config หรือมีไม่เกิน 1 สถานี
     */
    val splitStations: List<String>? = null,
    /** ลำดับสถานี; null = ไม่มี config หรือมีไม่เกิน 1 สถานี */
    val stationOrder: List<String>? = null,
) {
    /**
     * serviceAlerts is left out, so a config with only service alerts on counts as inactive.
     */
    val active: Boolean get() = enabled || chime || voice

    /** ตีเมนูเข้าจอ; ไม่รู้จัก = "ครัว" */
    fun stationOf(menuId: String?): String =
        menuId?.let { menuStations[it] } ?: DEFAULT_STATION

    /** ถ้ายังไม่มี splitStations และ printer ต้องแยกสถานี (ดู PrinterSetup.needsStationSplit) ใช้ stationOrder เป็น splitStations */
    fun withPrinterSplit(setup: PrinterSetup): TicketConfig =
        if (splitStations == null && setup.needsStationSplit(stationOrder))
            /**
             * copy keeps every other field unchanged.
             */
            copy(splitStations = stationOrder)
        else this

    companion object {
        const val DEFAULT_STATION = "ครัว"
        private const val PREF_NAME = "jodmenu_pos_ticket"
        private const val KEY = "config"

        /**
         * Every flag is off here, including serviceAlerts, even though parse defaults
         * serviceAlerts to true.
         */
        val OFF = TicketConfig(false, false, false, serviceAlerts = false,
            apiUrl = "", stations = null, menuStations = emptyMap())

        /**
         * The JSON is checked only when load parses it, not here.
         */
        fun save(context: Context, json: String) {
            context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY, json).apply()
        }

        /**
         * Any exception, such as malformed JSON or a bad array entry, makes parse return null
         * instead of throwing.
         */
        fun parse(json: String?, baseUrl: String): TicketConfig? = try {
            if (json == null) null
            else {
                val o = JSONObject(json)
                val u = o.optString("apiUrl").trimEnd('/')
                if (!AppPrefs.isAllowedUrl(u, baseUrl)) {
                    null
                } else {
                    val stArr = o.optJSONArray("stations")
                    val stations = stArr?.let { a -> List(a.length()) { a.getString(it) } }
                    val splitArr = o.optJSONArray("splitStations")
                    val splitStations = splitArr?.let { a -> List(a.length()) { a.getString(it) } }
                    val orderArr = o.optJSONArray("stationOrder")
                    val stationOrder = orderArr?.let { a -> List(a.length()) { a.getString(it) } }
                    val msObj = o.optJSONObject("menuStations")
                    val menuStations = buildMap {
                        msObj?.keys()?.forEach { put(it, msObj.getString(it)) }
                    }
                    TicketConfig(
                        enabled = o.optBoolean("enabled"),
                        chime = o.optBoolean("chime"),
                        voice = o.optBoolean("voice"),
                        serviceAlerts = o.optBoolean("serviceAlerts", true),
                        apiUrl = u,
                        stations = stations,
                        menuStations = menuStations,
                        splitStations = splitStations.takeIf { it != null && it.size > 1 },
                        stationOrder = stationOrder.takeIf { it != null && it.size > 1 },
                    )
                }
            }
        } catch (e: Exception) {
            null
        }

        fun load(context: Context): TicketConfig {
            val json = context.applicationContext
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY, null) ?: return OFF
            // The base URL is read at load time, so a changed base URL can make a stored config
            // fall back to OFF.
            return parse(json, AppPrefs(context).baseUrl) ?: OFF
        }
    }
}
