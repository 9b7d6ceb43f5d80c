package com.dratanix.jodmenupos.printing

/**
 * 1bpp raster in row-major order: true = print the dot (a black pixel).
 */
class MonoImage(
    val width: Int,
    val height: Int,
    // true = black dot
    private val dots: BooleanArray,
) {
    init {
        // dots may be longer than width*height, because trimBottom shares the array under a
        // smaller height.
        require(width >= 0 && height >= 0 && dots.size >= width * height)
    }

    fun isBlack(x: Int, y: Int): Boolean = dots[y * width + x]

    /**
     * Cut below the last ink: the printed part is identical, and what goes
     * away is only blank rows.
     */
    fun trimBottom(): MonoImage {
        var bottom = height - 1
        // If every row is white, bottom ends at -1 and the result has height 0.
        while (bottom >= 0 && rowIsWhite(bottom)) bottom--
        if (bottom == height - 1) return this
        // The array is shared, not copied. Ink last on row 419 of 500 gives height 420.
        return MonoImage(width, bottom + 1, dots)
    }

    private fun rowIsWhite(y: Int): Boolean {
        val start = y * width
        for (x in start until start + width) if (dots[x]) return false
        return true
    }
}
