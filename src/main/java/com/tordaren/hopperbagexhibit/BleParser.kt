/*
 * Checks raw 20-byte ASCII sensor frames and turns them into MeasurementData, and normalizes MAC
 * addresses to twelve uppercase hex digits. parse checks the frame first and then the address, and
 * returns null if either check fails.
 */
package com.tordaren.hopperbagexhibit

import java.util.Locale

object BleParser {
    private val compactMac = Regex("[0-9A-Fa-f]{12}")
    private val colonMac = Regex("(?:[0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")

    /**
     * Accepts only the plain 12-hex form or the fully colon-separated form after trimming. For
     * example, " aa:bb:cc:dd:ee:ff " gives "AABBCCDDEEFF", while dashes or partly colon-separated
     * input give null.
     */
    fun normalizeMacAddress(address: String): String? {
        val value = address.trim()
        if (!(value.matches(compactMac) || value.matches(colonMac))) return null
        return value.replace(":", "").uppercase(Locale.ROOT)
    }

    /**
     * Splits the normalized form into pairs, so "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF".
     */
    fun colonAddress(address: String): String? = normalizeMacAddress(address)?.chunked(2)?.joinToString(":")

    // 20-byte ASCII frame: "FI " + two digits + ' ' + 3 digits + ' ' + 8 digits + CRLF
    fun isFrame(packet: ByteArray): Boolean = packet.size == 20 &&
        packet[0] == 'F'.code.toByte() && packet[1] == 'I'.code.toByte() && packet[2] == ' '.code.toByte() &&
        packet[3] in '0'.code.toByte()..'9'.code.toByte() &&
        packet[4] in '0'.code.toByte()..'9'.code.toByte() && packet[5] == ' '.code.toByte() &&
        packet[9] == ' '.code.toByte() && packet[18] == 13.toByte() && packet[19] == 10.toByte() &&
        String(packet, 6, 3, Charsets.US_ASCII).toIntOrNull() != null &&
        String(packet, 10, 8, Charsets.US_ASCII).toLongOrNull() != null

    fun parse(packet: ByteArray, bleAddress: String, phoneId: String): MeasurementData? {
        if (!isFrame(packet)) return null
        val address = normalizeMacAddress(bleAddress) ?: return null
        // toInt and toLong cannot throw here because isFrame already checked both fields. A digit
        // byte minus '0' gives 0–9, so '7' yields 7. rawData keeps the trailing CRLF.
        return MeasurementData(
            btnKey = packet[3] - '0'.code.toByte(),
            btnLong = packet[4] - '0'.code.toByte(),
            sleepTimer = String(packet, 6, 3, Charsets.US_ASCII).toInt(),
            hx711 = String(packet, 10, 8, Charsets.US_ASCII).toLong(),
            bleNumber = address,
            phoneId = phoneId,
            rawData = packet.toString(Charsets.US_ASCII)
        )
    }
}
