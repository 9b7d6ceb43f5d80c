package com.dratanix.jodmenupos.ticket

/**
 * จำ id ที่ถูก claim แล้ว (เก็บได้สูงสุด MAX รายการ เกินแล้วตัดอันเก่าสุดออก);
 * claim id เดิมซ้ำ = ได้ false
 */
object TicketLedger {
    private const val MAX = 500
    private val claimed = LinkedHashSet<String>()

    /** true = จองสำเร็จ (ยังไม่มีใครจอง) */
    @Synchronized
    fun claim(id: String): Boolean {
        if (!claimed.add(id)) return false
        // Insertion order makes first() the oldest claim; once evicted, that id can be claimed
        // again.
        if (claimed.size > MAX) claimed.remove(claimed.first())
        return true
    }

    /** ปล่อยจองคืน ให้ claim id นี้ได้อีก */
    @Synchronized
    fun release(id: String) {
        claimed.remove(id)
    }
}
