package com.dratanix.jodmenupos.printing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Serial background print queue + the one Bluetooth connection the app holds.
 *
 * All jobs run one at a time on a single worker, so two slips can't interleave
 * bytes; the connection stays open between jobs and drops itself after
 * [IDLE_CLOSE_SECONDS] of quiet. Losing the connection is a Thai user-facing
 * error, never a crash or a dead worker.
 */
object PrintQueue {

    private const val TAG = "JodMenuPrinter"

    /** Paper-rate chunking: bytes per write and the pause between writes. */
    private const val CHUNK_BYTES = 512
    private const val CHUNK_DELAY_MS = 15L

    /** Close-on-idle: drop the connection after this long with no job. */
    private const val IDLE_CLOSE_SECONDS = 60L

    // Well-known Serial Port Profile server UUID.
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * One worker thread runs every job and the idle-close task, so connection and idleClose are
     * never touched concurrently and need no locking.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "jodmenu-printer") }

    /** The open connection; touched only on [executor]. */
    private var connection: Connection? = null

    /** Pending idle-close task; cancelled and re-armed per job. */
    private var idleClose: ScheduledFuture<*>? = null

    /**
     * Decode a base64 PNG and print it. [onDone] receives null on success or a
     * Thai message — the queue never throws, so a render or transport failure
     * is an answer, not a crash.
     */
    fun printPng(
        context: Context,
        base64Png: String,
        printer: Printer?,
        kind: String? = null,
        onDone: (String?) -> Unit,
    ) {
        submit(context, printer, kind, onDone) { dots, feed, cut ->
            encodeBitmap(decodePng(base64Png), dots, feed, cut)
        }
    }

    /** Print an already-rendered bitmap. */
    fun printBitmap(
        context: Context,
        bitmap: Bitmap,
        printer: Printer?,
        kind: String? = null,
        onDone: (String?) -> Unit,
    ) {
        submit(context, printer, kind, onDone) { dots, feed, cut ->
            encodeBitmap(bitmap, dots, feed, cut)
        }
    }

    /**
     * Shared queue-dispatch for both intake paths (PNG and Bitmap). The caller
     * supplies [render], which turns head width, feed lines and the cut flag
     * into ESC/POS raster data.
     */
    private fun submit(
        context: Context,
        printer: Printer?,
        kind: String?,
        onDone: (String?) -> Unit,
        render: (dots: Int, feed: Int, cut: Boolean) -> ByteArray,
    ) {
        // Only the application context is kept, because the job may run well after the caller's
        // screen is gone.
        val appContext = context.applicationContext
        executor.execute {
            // The pending close is cancelled without interrupting it. A close that is already
            // running finishes first, since it shares this thread.
            idleClose?.cancel(false)
            var error: String? = null
            try {
                runJob(appContext, printer, kind, render)
            } catch (e: PrintException) {
                error = e.message
            } catch (t: Throwable) {
                // Unexpected failures still reach the user as a Thai error.
                Log.e(TAG, "print failed", t)
                error = PrintErrors.UNKNOWN
            }
            // This is re-armed after every job, whether it succeeded or failed, so the link closes
            // 60 seconds after the last job.
            idleClose = executor.schedule(
                { closeConnection() },
                IDLE_CLOSE_SECONDS,
                TimeUnit.SECONDS,
            )
            // The callback runs on the printer thread, not on the caller's thread.
            onDone(error)
        }
    }

    private fun runJob(
        context: Context,
        printer: Printer?,
        kind: String?,
        render: (Int, Int, Boolean) -> ByteArray,
    ) {
        if (printer == null) {
            throw PrintException(PrintErrors.NO_PRINTER)
        }
        // Rendering happens before any Bluetooth check. A broken image therefore reports BAD_IMAGE
        // even when Bluetooth is off.
        val feed = EscPosRaster.feedLinesFor(kind, printer.cuts)
        val cut = EscPosRaster.cutsPaper(printer.dots, printer.cuts)
        val data = render(printer.dots, feed, cut)

        val problem = BluetoothAccess.problem(context)
        if (problem != null) throw PrintException(problem)
        val adapter = BluetoothAccess.adapter(context)!!

        val current = connection
        // Another printer was chosen, so the old link is dropped before connecting to the new
        // address.
        if (current != null && current.address != printer.address) closeConnection()
        val conn = connection ?: connect(context, adapter, printer.address)
        try {
            conn.write(data)
        } catch (first: IOException) {
            Log.w(TAG, "write failed, reconnecting", first)
            closeConnection()
            val retry = connect(context, adapter, printer.address)
            try {
                retry.write(data)
            } catch (second: IOException) {
                Log.w(TAG, "write failed again", second)
                closeConnection()
                throw PrintException(PrintErrors.SEND_FAILED)
            }
        }
    }

    /** Decode a base64 (optionally data-URL) PNG; an unusable image is a Thai user-facing failure. */
    private fun decodePng(base64Png: String): Bitmap {
        val encoded = try {
            // Text after the first "base64," is decoded. Without that marker, the whole string is
            // decoded, so both plain base64 and data URLs work.
            Base64.decode(base64Png.substringAfter("base64,", base64Png), Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            throw PrintException(PrintErrors.BAD_IMAGE)
        }
        // decodeByteArray returns null instead of throwing when the bytes are not an image.
        return BitmapFactory.decodeByteArray(encoded, 0, encoded.size)
            ?: throw PrintException(PrintErrors.BAD_IMAGE)
    }

    /** Read the bitmap's pixels and turn them into ESC/POS raster data. */
    private fun encodeBitmap(bitmap: Bitmap, headDots: Int, feedLines: Int, cut: Boolean): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0) {
            throw PrintException(PrintErrors.BAD_IMAGE)
        }
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        return EscPosRaster.fromPixels(pixels, width, height, headDots, feedLines, cut)
    }

    /** Open the RFCOMM link, trying secure, insecure, then reflective channel-1 sockets. */
    private fun connect(
        context: Context,
        adapter: BluetoothAdapter,
        address: String,
    ): Connection {
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            throw PrintException(PrintErrors.NO_PRINTER)
        }

        // Stop any running discovery before connecting.
        if (BluetoothAccess.canScan(context)) {
            try {
                adapter.cancelDiscovery()
            } catch (_: SecurityException) {
            }
        }

        // The flavors are tried in order, and the first socket that connects wins. The last one
        // opens RFCOMM channel 1 directly, without a service lookup.
        val flavors = listOf<(BluetoothDevice) -> BluetoothSocket>(
            { it.createRfcommSocketToServiceRecord(SPP_UUID) },
            { it.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            { it.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                .invoke(it, 1) as BluetoothSocket },
        )
        for ((i, factory) in flavors.withIndex()) {
            var socket: BluetoothSocket? = null
            try {
                socket = factory(device)
                socket.connect()
                // Only a socket that connected is stored as the shared connection.
                return Connection(address, socket).also { connection = it }
            } catch (e: Exception) {
                Log.w(TAG, "connect attempt ${i + 1} failed", e)
                try {
                    socket?.close()
                } catch (_: IOException) {
                }
            }
        }
        throw PrintException(PrintErrors.CONNECT_FAILED)
    }

    /** Drop the active connection (idle timeout or a broken link). */
    private fun closeConnection() {
        // This does nothing when no link is open.
        connection?.close()
        connection = null
    }

    /** The one RFCOMM connection: its socket and raw output stream. */
    private class Connection(val address: String, private val socket: BluetoothSocket) {

        private val out: OutputStream = socket.outputStream

        /** Write in paper-rate chunks (see [CHUNK_BYTES]/[CHUNK_DELAY_MS]). */
        fun write(data: ByteArray) {
            var offset = 0
            while (offset < data.size) {
                // A 1300-byte slip goes out as 512, 512 and 276 bytes, with two 15 ms pauses
                // between them.
                val len = minOf(CHUNK_BYTES, data.size - offset)
                out.write(data, offset, len)
                out.flush()
                offset += len
                // There is no pause after the final chunk.
                if (offset < data.size) Thread.sleep(CHUNK_DELAY_MS)
            }
        }

        fun close() {
            // Flush and give the last bytes a moment before closing the socket.
            try {
                out.flush()
                Thread.sleep(300)
            } catch (_: Exception) {
            }
            // The socket is closed even if the flush or the sleep failed.
            try {
                socket.close()
            } catch (_: IOException) {
            }
        }
    }
}
