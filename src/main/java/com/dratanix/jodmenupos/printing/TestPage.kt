/*
 * Renders one test-print bitmap whose width equals the printer's dot count and whose height is
 * scaled from a 680-px reference. A running vertical cursor `y` is advanced by the local `text`
 * and `divider` helpers, so content stacks top-down in call order. The outer frame is drawn last
 * because its bottom edge depends on the final cursor.
 */
package com.dratanix.jodmenupos.printing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import java.util.Calendar

/**
 * Builds a sample bitmap for the printer test print. Everything is laid out in a
 * 384-px reference and multiplied by `dots / 384`.
 *
 * Thai and English text are included so missing glyphs show up. The solid block
 * doubles as a contrast test (dithering/darkness).
 */
object TestPage {

    fun render(dots: Int, printerName: String?): Bitmap {
        // For example, 576 dots gives s = 1.5, so pad = 18 px, contentW = 540 px and height = 1020
        // px.
        val s = dots / 384f
        val pad = 12f * s
        val contentW = dots - pad * 2
        val height = (680f * s).toInt()
        val bmp = Bitmap.createBitmap(dots, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; typeface = Typeface.DEFAULT }
        val bold = Paint(ink).apply { typeface = Typeface.DEFAULT_BOLD }
        val line = Paint().apply { color = Color.BLACK; strokeWidth = 2f * s; style = Paint.Style.STROKE }
        val dash = Paint(line).apply { pathEffect = DashPathEffect(floatArrayOf(8f * s, 6f * s), 0f) }
        val solid = Paint().apply { color = Color.BLACK; style = Paint.Style.FILL }

        var y = pad + 8f * s

        fun text(t: String, p: Paint, size: Float, center: Boolean = false) {
            p.textSize = size * s
            // Shrink to fit the line if needed.
            while (p.measureText(t) > contentW - 16f * s && p.textSize > 10f) p.textSize -= 1f
            val fm = p.fontMetrics
            // The baseline sits -fm.top below the cursor because top is negative, and adding
            // bottom plus a gap moves the cursor past descenders.
            y += -fm.top
            val x = if (center) (dots - p.measureText(t)) / 2f else pad + 8f * s
            canvas.drawText(t, x, y, p)
            y += fm.bottom + 4f * s
        }

        fun divider() {
            y += 6f * s
            canvas.drawLine(pad + 8f * s, y, dots - pad - 8f * s, y, dash)
            y += 12f * s
        }

        // ── content ──
        text("ทดสอบเครื่องพิมพ์", bold, 34f, center = true)
        text("JodMenu POS", bold, 30f, center = true)
        divider()
        text("ภาษาไทย: ก้อง ปิ่น น้ำ ฤๅษี ปั๊ม", ink, 24f)
        text("สระ/วรรณยุกต์: กี่ กึ๊ เกื้อ ญู ฏุ", ink, 24f)
        text("English: Printer test OK", ink, 24f)
        text("0123456789  ฿1,234.50", ink, 24f)
        divider()
        // Widths of 576 dots or more are labelled 80 mm paper and anything narrower 58 mm.
        text("กระดาษ ${if (dots >= 576) 80 else 58} มม. · $dots จุด", ink, 22f)
        if (!printerName.isNullOrBlank()) text("เครื่อง: $printerName", ink, 22f)
        val now = Calendar.getInstance()
        // Calendar months are zero-based, hence +1, and 543 is added to the Gregorian year to give
        // the Thai Buddhist Era year.
        val stamp = String.format(
            "พิมพ์เมื่อ %d/%d/%d %02d:%02d",
            now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1,
            now.get(Calendar.YEAR) + 543, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
        )
        text(stamp, ink, 22f)
        divider()

        // Solid black block (contrast/darkness check).
        val blockH = 20f * s
        canvas.drawRect(pad + 8f * s, y, dots - pad - 8f * s, y + blockH, solid)
        y += blockH + 10f * s
        text("ถ้าอ่านภาษาไทยออกครบ = พร้อมใช้งาน", ink, 20f, center = true)

        // The stroke frame uses the final cursor, and anything drawn below the fixed bitmap height
        // is not kept.
        canvas.drawRect(pad, pad, dots - pad, y + 6f * s, line)
        return bmp
    }
}
