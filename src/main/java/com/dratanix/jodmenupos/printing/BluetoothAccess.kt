package com.dratanix.jodmenupos.printing

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

/**
 * Bluetooth access, one place.
 *
 * On Android 12+, connecting needs BLUETOOTH_CONNECT and discovery needs
 * BLUETOOTH_SCAN.
 */
object BluetoothAccess {

    /** Runtime permissions to request, in order. Empty below Android 12. */
    val runtimePermissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            // Both permissions exist only on API 31+, so older devices request nothing at runtime.
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        else arrayOf()

    /** Whether an already-paired printer can be opened. */
    fun canConnect(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            granted(context, Manifest.permission.BLUETOOTH_CONNECT)

    /** Whether discovery is permitted. */
    fun canScan(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            granted(context, Manifest.permission.BLUETOOTH_SCAN)

    /**
     * Returns null when the device has no BluetoothManager or no adapter.
     */
    fun adapter(context: Context): BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Reason a Bluetooth print cannot start, or null when one is possible
     * right now.
     */
    fun problem(context: Context): String? {
        // The checks run in this order and the first failure is returned. A device without
        // Bluetooth never gets the permission message.
        val adapter = adapter(context)
            ?: return "มือถือเครื่องนี้ไม่มีบลูทูธ"
        if (!canConnect(context))
            return "ยังไม่อนุญาตให้แอปใช้บลูทูธ เปิดตั้งค่าเครื่องพิมพ์ในแอปแล้วกดอนุญาต"
        if (!adapter.isEnabled)
            return "บลูทูธปิดอยู่ เปิดบลูทูธของมือถือก่อน"
        return null
    }

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
}
