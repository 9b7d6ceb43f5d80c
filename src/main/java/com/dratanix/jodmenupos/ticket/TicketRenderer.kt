/*
 * Turns an order ticket into a white bitmap exactly as wide as the printer's dot count, with
 * content inset by a fixed margin on both sides. The render method first builds a list of blocks:
 * a header, one group per item, an optional order note, and dashed rules. Each block already knows
 * its pixel height. Summing those heights sizes the bitmap before anything is drawn, and the
 * blocks are then painted top to bottom with a running y offset. Text is measured and wrapped by
 * StaticLayout, so a block's height includes every wrapped line.
 */
package com.dratanix.jodmenupos.ticket

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Renders an [OrderTicket] to a bitmap via a [Canvas] + [StaticLayout],
 * sized to the printer's dot width.
 */
object TicketRenderer {
    /** Base body font size for 80mm (576+ dot) paper. */
    private const val ROLL_80MM_BODY_PX = 33f

    /**
     * Day, short month name and 24-hour time, using Thai month names regardless of the device
     * locale.
     */
    private val TIME = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.forLanguageTag("th-TH"))

    /**
     * Left and right inset in pixels; content width is the dot width minus twice this.
     */
    private const val MARGIN = 22

    fun render(t: OrderTicket, dots: Int): Bitmap {
        // Worked example: 576 dots gives body size 33 and content width 532; 384 dots gives body
        // size 27 and content width 340.
        val is80mm = dots >= 576
        val bodyPx = if (is80mm) ROLL_80MM_BODY_PX else 27f
        val contentWidth = dots - 2 * MARGIN

        val blocks = mutableListOf<Block>()
        fun text(value: String, sizeMul: Float, bold: Boolean = false, center: Boolean = false, indentPx: Int = 0, gapAfter: Int = 2) =
            blocks.add(
                Block.Text(layout(value, bodyPx * sizeMul, bold, center, contentWidth - indentPx), indentPx, gapAfter)
            )

        // Header.
        val base = if (t.cancelled) "*** ยกเลิกออเดอร์ ***" else "ใบสั่งอาหาร"
        // The station name, when present, is appended to the header title on the same centred
        // line.
        text(base + (t.station?.let { " · $it" } ?: ""), 1.0f, bold = true, center = true, gapAfter = 2)
        t.kind?.let { text(it, 1.0f, center = true, gapAfter = 2) }
        // The place is printed at twice the body size so it stands out as the largest text on the
        // ticket.
        text(t.place, 2.0f, bold = true, center = true, gapAfter = 4)
        // The creation time and ticket reference share one line; both are laid out at the full
        // content width, and TwoCol pushes the reference to the right edge.
        blocks.add(
            Block.TwoCol(
                layout(formatTime(t.createdAt), bodyPx, false, false, contentWidth),
                layout("#${t.ref}", bodyPx, false, false, contentWidth),
            )
        )
        blocks.add(Block.Rule)

        // Items.
        val indentPx = (bodyPx * 1.4f).toInt()
        // Each item's option, note and takeaway lines are indented by 1.4 times the body size (46
        // px at body size 33) under its bold quantity line. An 8 px space follows each item.
        for (item in t.items) {
            text("${item.quantity} × ${item.name}", 1.3f, bold = true, indentPx = 0, gapAfter = 1)
            for (opt in item.options) text(opt, 1.0f, indentPx = indentPx, gapAfter = 1)
            item.note?.let { text("* $it", 1.0f, indentPx = indentPx, gapAfter = 1) }
            if (item.takeaway) text("[กลับบ้าน]", 1.0f, bold = true, indentPx = indentPx, gapAfter = 1)
            blocks.add(Block.Space(8))
        }

        // Order note.
        t.note?.let {
            blocks.add(Block.Rule)
            text("หมายเหตุ: $it", 1.0f, gapAfter = 2)
        }

        blocks.add(Block.Rule)

        // Every height is known before allocation because a Bitmap cannot grow. Drawing starts at
        // y = 4, so the extra 8 leaves 4 px of white above and below.
        val totalH = blocks.sumOf { it.height } + 8
        val bmp = Bitmap.createBitmap(dots, totalH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        var y = 4f
        for (block in blocks) {
            block.draw(canvas, MARGIN.toFloat(), y, contentWidth)
            y += block.height
        }
        return bmp
    }

    /** Renders flexible text with wrapping to the printer/page content width. */
    private fun layout(text: String, sizePx: Float, bold: Boolean, center: Boolean, widthPx: Int): StaticLayout {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = sizePx
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        val align = if (center) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL
        // Width is clamped to at least 1 because StaticLayout needs a positive width; an indent or
        // a very narrow dot count could make it zero or negative.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, widthPx.coerceAtLeast(1))
            .setAlignment(align)
            .setLineSpacing(0f, 1.15f)
            .setIncludePad(true)
            .build()
    }

    private fun formatTime(iso: String): String =
        try {
            // Instant.parse accepts only an ISO-8601 instant with an offset such as Z. The result
            // is shown in the device's time zone.
            Instant.parse(iso).atZone(ZoneId.systemDefault()).format(TIME)
        } catch (e: Exception) {
            // On any parse failure the raw string is printed unchanged rather than failing the
            // whole render.
            iso
        }

    /** A vertical slice of the ticket, each knowing its height and how to paint itself. */
    private sealed class Block(open val height: Int) {
        abstract fun draw(canvas: Canvas, x: Float, y: Float, width: Int)

        /**
         * Height includes the gap after the text. The layout width was already reduced by the
         * indent, so translating by the indent keeps the wrapped text inside the right margin.
         */
        class Text(val layout: StaticLayout, val indent: Int, val gapAfter: Int) : Block(layout.height + gapAfter) {
            override fun draw(canvas: Canvas, x: Float, y: Float, width: Int) {
                canvas.save()
                canvas.translate(x + indent, y)
                layout.draw(canvas)
                canvas.restore()
            }
        }

        /** Two columns (left / right) on one line, the right one flush with the right edge. */
        class TwoCol(val left: StaticLayout, val right: StaticLayout) : Block(maxOf(left.height, right.height) + 2) {
            override fun draw(canvas: Canvas, x: Float, y: Float, width: Int) {
                canvas.save()
                canvas.translate(x, y)
                left.draw(canvas)
                // Only the first line's width is used, so right alignment holds for a single-line
                // right column.
                canvas.translate(width - right.getLineWidth(0), 0f)
                right.draw(canvas)
                canvas.restore()
            }
        }

        object Rule : Block(16) {
            private val paint = Paint().apply { color = Color.BLACK; strokeWidth = 2f; style = Paint.Style.STROKE; pathEffect = DashPathEffect(floatArrayOf(6f, 5f), 0f) }
            override fun draw(canvas: Canvas, x: Float, y: Float, width: Int) {
                // The dashed line is drawn at y + 8, the vertical middle of the 16 px block.
                canvas.drawLine(x, y + 8f, x + width, y + 8f, paint)
            }
        }

        /**
         * Draws nothing; it only advances y by its height.
         */
        class Space(override val height: Int) : Block(height) {
            override fun draw(canvas: Canvas, x: Float, y: Float, width: Int) {}
        }
    }
}
