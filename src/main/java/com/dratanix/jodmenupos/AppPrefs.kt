package com.dratanix.jodmenupos

import android.content.Context
import com.dratanix.jodmenupos.printing.Printer
import com.dratanix.jodmenupos.printing.PrinterSetup
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's own settings: the printers and their routes, and which site the main screen loads.
 */
class AppPrefs(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /** The chosen printers and routes, as the settings screen saved them. */
    var printerSetup: PrinterSetup
        get() = prefs.getString(KEY_PRINTERS, null)?.let(::parseSetup) ?: PrinterSetup()
        set(value) = prefs.edit().putString(KEY_PRINTERS, toJson(value)).apply()

    /** True when the main screen loads the local site instead of production. */
    var localSite: Boolean
        get() = prefs.getBoolean(KEY_LOCAL_SITE, false)
        set(value) = prefs.edit().putBoolean(KEY_LOCAL_SITE, value).apply()

    /** The site the main screen loads, without a trailing slash. */
    val baseUrl: String get() = if (localSite) LOCAL_URL else PRODUCTION_URL

    private fun parseSetup(json: String): PrinterSetup? = try {
        val o = JSONObject(json)
        val arr = o.getJSONArray("printers")
        val routes = o.getJSONObject("routes")
        PrinterSetup(
            printers = List(arr.length()) { i ->
                arr.getJSONObject(i).run {
                    Printer(getString("address"), getString("name"), getInt("dots"), getBoolean("cuts"))
                }
            },
            routes = buildMap { routes.keys().forEach { put(it, routes.getString(it)) } },
        )
    } catch (e: Exception) {
        // A setup that no longer parses counts as none chosen.
        null
    }

    private fun toJson(setup: PrinterSetup): String = JSONObject()
        .put("printers", JSONArray(setup.printers.map {
            JSONObject().put("address", it.address).put("name", it.name).put("dots", it.dots).put("cuts", it.cuts)
        }))
        .put("routes", JSONObject(setup.routes as Map<*, *>))
        .toString()

    companion object {
        private const val PREF_NAME = "jodmenu_pos"
        private const val KEY_PRINTERS = "printers"
        private const val KEY_LOCAL_SITE = "local_site"

        const val PRODUCTION_URL = "https://jodmenu.com"

        /** The local site: a server on this machine's loopback. */
        const val LOCAL_URL = "http://localhost:3000"

        /** Whether [url] is on the site [baseUrl]: the same scheme, host and port. */
        fun isAllowedUrl(url: String?, baseUrl: String): Boolean = try {
            val u = URI(url)
            val base = URI(baseUrl)
            u.scheme != null && u.host != null &&
                u.scheme.equals(base.scheme, ignoreCase = true) &&
                u.host.equals(base.host, ignoreCase = true) &&
                portOf(u) == portOf(base)
        } catch (e: Exception) {
            false
        }

        private fun portOf(u: URI): Int =
            if (u.port != -1) u.port else if (u.scheme.equals("https", ignoreCase = true)) 443 else 80
    }
}
