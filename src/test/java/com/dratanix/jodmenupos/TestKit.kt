package com.dratanix.jodmenupos

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Looper
import android.webkit.WebView
import com.dratanix.jodmenupos.printing.BluetoothAccess
import com.dratanix.jodmenupos.printing.PrintQueue
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Robolectric gives every device one shared socket; here each connect gets its own, and what the app
 * writes is kept per printer address (robolectric.properties installs this shadow).
 */
@Implements(BluetoothDevice::class)
class PrinterShadow : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    public override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val sink = shadowOf(socket).outputStreamSink
        val out = written.getOrPut(device.address) { ByteArrayOutputStream() }
        thread(isDaemon = true) { runCatching { sink.copyTo(out) } }
        return socket
    }

    companion object {
        val written = ConcurrentHashMap<String, ByteArrayOutputStream>()
    }
}

/** One GS v 0 job as a printer reads it. */
data class EscPosJob(val bytesPerRow: Int, val rows: Int, val inkDots: Int, val feed: Int, val cut: Boolean)

object TestKit {
    const val KITCHEN = "00:11:22:33:44:01"
    const val BAR = "00:11:22:33:44:02"

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Bluetooth on and allowed, with these printers paired (address to name). */
    fun pairPrinters(vararg printers: Pair<String, String>) {
        shadowOf(app).grantPermissions(*BluetoothAccess.runtimePermissions)
        val adapter = BluetoothAccess.adapter(app)!!
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(printers.map { (address, name) ->
            ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        }.toSet())
        // PrintQueue is a process-wide object: drop the link that an earlier test left open.
        PrintQueue::class.java.getDeclaredField("connection").apply { isAccessible = true }.set(null, null)
        PrinterShadow.written.clear()
    }

    /** Runs the main looper until [value] answers, for up to [seconds]. */
    fun <T : Any> await(seconds: Int = 20, value: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.let { return it }
            Thread.sleep(50)
        }
        fail("timed out")
        throw AssertionError()
    }

    /** The detail of the page's last event, if it was [name]. */
    fun event(web: WebView, name: String): JSONObject? = shadowOf(web).lastEvaluatedJavascript
        ?.takeIf { JSONObject.quote(name) in it }
        ?.let { JSONObject(it.substringAfter("{detail:").removeSuffix("}));")) }

    /** The jobs written so far to the printer at [address]. */
    fun jobs(address: String): List<EscPosJob> = parse(PrinterShadow.written[address]?.toByteArray() ?: ByteArray(0))

    /** Waits for [count] whole jobs on the printer at [address]. */
    fun awaitJobs(address: String, count: Int = 1): List<EscPosJob> =
        await { jobs(address).takeIf { it.size >= count } }

    /** Reads ESC @, the GS v 0 bands, ESC d n and the optional cut; a job cut short ends the list. */
    fun parse(data: ByteArray): List<EscPosJob> {
        val jobs = mutableListOf<EscPosJob>()
        var i = 0
        fun u(k: Int) = data[k].toInt() and 0xFF
        while (i + 1 < data.size && u(i) == 0x1B && u(i + 1) == '@'.code) {
            i += 2
            var width = 0; var rows = 0; var ink = 0
            while (i + 8 <= data.size && u(i) == 0x1D && u(i + 1) == 'v'.code) {
                width = u(i + 4) or (u(i + 5) shl 8)
                val band = u(i + 6) or (u(i + 7) shl 8)
                i += 8
                if (i + width * band > data.size) return jobs
                for (k in i until i + width * band) ink += Integer.bitCount(u(k))
                i += width * band
                rows += band
            }
            if (i + 3 > data.size || u(i) != 0x1B || u(i + 1) != 'd'.code) return jobs
            val feed = u(i + 2)
            i += 3
            val cut = i + 4 <= data.size && u(i) == 0x1D && u(i + 1) == 'V'.code
            if (cut) i += 4
            jobs += EscPosJob(width, rows, ink, feed, cut)
        }
        return jobs
    }
}
