/*
 * Holds, in one process-wide object, whether the app is in the foreground and when it last went to
 * the background.
 */
package com.dratanix.jodmenupos.ticket

/**
 * สถานะว่าแอปอยู่หน้าจอ (foreground) หรือไม่
 */
object AppVisibility {
    @Volatile
    var foreground: Boolean = false
        private set

    // เวลา (epoch ms) ที่แอปเข้าสู่ background ล่าสุด
    @Volatile
    var backgroundSince: Long = 0L
        private set

    fun onForeground() { foreground = true }
    fun onBackground() {
        foreground = false
        backgroundSince = System.currentTimeMillis()
    }
}
