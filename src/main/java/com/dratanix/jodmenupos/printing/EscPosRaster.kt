package com.dratanix.jodmenupos.printing

import java.io.ByteArrayOutputStream

/**
 * ESC/POS bitmap encoder. Pure JVM: pixels come in, bytes come out.
 *
 * Pixels are ARGB ints; transparency is treated as white paper. The image is
 * sent with GS v 0 (raw bitmap).
 */
object EscPosRaster {

    /** Blank lines after a ticket. */
    const val TICKET_FEED_LINES = 2

    /** Blank lines after a job when the cut switch is on. */
    const val CUT_FEED_LINES = 2

    /** Default blank lines at the end of a job. */
    const val FEED_LINES = 3

    /**
     * The image is sent in GS v 0 blocks of at most this many rows. For example, 300 rows go as
     * 128, 128 and 44.
     */
    const val BAND_ROWS = 128

    /**
     * GS V with m = 66 and n = 0.
     */
    val CUT = byteArrayOf(0x1D, 'V'.code.toByte(), 66, 0)

    // ── pixel conditioning ──────────────────────────────────────────────────

    /** Anything below this once the background is white is ink. */
    const val LUMA_THRESHOLD = 160

    /**
     * Flatten ARGB against white, pad to the full head width, threshold.
     */
    fun toMono(
        pixels: IntArray,
        width: Int,
        height: Int,
        headDots: Int,
        threshold: Int = LUMA_THRESHOLD,
    ): MonoImage {
        // Pixels beyond width*height are ignored.
        require(pixels.size >= width * height) { "pixels น้อยกว่า width*height" }
        // Columns from width up to headDots stay false, which prints as white. A 300 px canvas on
        // a 384-dot head leaves dots 300..383 blank.
        val out = BooleanArray(headDots * height)
        val w = minOf(width, headDots) // a canvas wider than the head is clipped, not wrapped
        for (y in 0 until height) {
            // The source stride is width and the output stride is headDots.
            val src = y * width
            val dst = y * headDots
            for (x in 0 until w) {
                out[dst + x] = isDark(pixels[src + x], threshold)
            }
        }
        return MonoImage(headDots, height, out)
    }

    /** ITU-R 601 luma of the pixel blended over white, compared to [threshold]. */
    fun isDark(argb: Int, threshold: Int = LUMA_THRESHOLD): Boolean {
        val a = (argb ushr 24) and 0xFF
        // A = 0 gives 255, which is paper. For example, 50% black (a = 128) blends to 127 and is
        // dark, since 127 < 160.
        fun blend(c: Int) = (c * a + 255 * (255 - a)) / 255
        val r = blend((argb shr 16) and 0xFF)
        val g = blend((argb shr 8) and 0xFF)
        val b = blend(argb and 0xFF)
        // The weights sum to 1000, so luma stays in 0..255.
        return (r * 299 + g * 587 + b * 114) / 1000 < threshold
    }

    // ── encoding ────────────────────────────────────────────────────────────

    /**
     * @param feedLines blank lines fed after the image (ESC d).
     */
    fun encode(
        image: MonoImage,
        bandRows: Int = BAND_ROWS,
        feedLines: Int = FEED_LINES,
        cut: Boolean = true,
    ): ByteArray {
        // Rows are padded to whole bytes. A width of 300 gives 38 bytes, and the last 4 bits stay
        // 0.
        val bytesPerRow = (image.width + 7) / 8
        // This is only a capacity hint: the header and trailer, the image bytes, and 8 bytes per
        // band header.
        val out = ByteArrayOutputStream(16 + image.height * bytesPerRow + (image.height / bandRows + 1) * 8)

        out.write(byteArrayOf(0x1B, '@'.code.toByte())) // ESC @ reset

        var y = 0
        // With zero width or height, only the reset, feed and optional cut are written.
        while (y < image.height && bytesPerRow > 0) {
            val rows = minOf(bandRows, image.height - y)
            // GS v 0 m xL xH yL yH
            out.write(
                byteArrayOf(
                    0x1D, 'v'.code.toByte(), '0'.code.toByte(), 0,
                    (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(),
                    (rows and 0xFF).toByte(), (rows shr 8).toByte(),
                )
            )
            // One row buffer per band, cleared for each row.
            val row = ByteArray(bytesPerRow)
            for (ry in y until y + rows) {
                // The buffer is reused for every row, so the previous row's bits must be cleared.
                row.fill(0)
                for (x in 0 until image.width) {
                    // MSB is the leftmost dot.
                    if (image.isBlack(x, ry)) row[x shr 3] = (row[x shr 3].toInt() or (0x80 ushr (x and 7))).toByte()
                }
                out.write(row)
            }
            y += rows
        }

        // ESC d carries n in one byte, and toByte keeps only the low 8 bits.
        out.write(byteArrayOf(0x1B, 'd'.code.toByte(), feedLines.toByte()))
        if (cut) out.write(CUT)
        return out.toByteArray()
    }

    /** Convenience for callers that have pixels, not a [MonoImage]. */
    fun fromPixels(
        pixels: IntArray,
        width: Int,
        height: Int,
        headDots: Int,
        feedLines: Int = FEED_LINES,
        cut: Boolean = true,
    ): ByteArray = encode(
        toMono(pixels, width, height, headDots).trimBottom(),
        feedLines = feedLines,
        cut = cut,
    )

    /** Blank lines fed after a job of this kind. */
    fun feedLinesFor(kind: String?, cutsSwitch: Boolean): Int = when {
        // The cut switch wins over kind, so a receipt feeds 2 lines instead of 3 when it is on.
        cutsSwitch -> CUT_FEED_LINES
        kind == "ticket" -> TICKET_FEED_LINES
        else -> FEED_LINES
    }

    /**
     * Whether the job gets the knife: always on a head of 576 dots or more,
     * otherwise as the switch says.
     */
    fun cutsPaper(headDots: Int, cutsSwitch: Boolean): Boolean =
        cutsSwitch || headDots >= 576
}
