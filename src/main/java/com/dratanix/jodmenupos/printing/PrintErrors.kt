/*
 * Fixed Thai messages that PrintQueue passes to onDone, through PrintException or, for unexpected
 * failures, UNKNOWN.
 */
package com.dratanix.jodmenupos.printing

/** Thai user-facing print error messages. */
object PrintErrors {
    /**
     * Also used when getRemoteDevice rejects the printer address.
     */
    const val NO_PRINTER = "ยังไม่ได้เลือกเครื่องพิมพ์"
    const val NO_BLUETOOTH = "มือถือเครื่องนี้ไม่มีบลูทูธ"
    const val BLUETOOTH_OFF = "บลูทูธปิดอยู่ เปิดบลูทูธของมือถือก่อน"
    const val NO_PERMISSION = "ยังไม่อนุญาตให้แอปใช้บลูทูธ เปิดตั้งค่าเครื่องพิมพ์ในแอปแล้วกดอนุญาต"
    const val CONNECT_FAILED = "ต่อเครื่องพิมพ์ไม่ได้ เปิดเครื่องพิมพ์หรือยัง?"
    /**
     * Raised only after a reconnect and a second write both fail.
     */
    const val SEND_FAILED = "การเชื่อมต่อหลุด ส่งไปเครื่องพิมพ์ไม่สำเร็จ ลองพิมพ์อีกครั้ง"
    /**
     * Covers bad base64, an undecodable PNG and a zero-size bitmap.
     */
    const val BAD_IMAGE = "รูปใบเสร็จเสีย ลองพิมพ์อีกครั้ง"
    const val UNKNOWN = "พิมพ์ไม่สำเร็จ ลองพิมพ์อีกครั้ง"
}
