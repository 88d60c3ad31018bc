/*
 * Bundles one reading's fields with its BLE number, phone ID and raw text.
 */
package com.tordaren.hopperbagexhibit

data class MeasurementData(
    val btnKey: Int,
    val btnLong: Int,
    val sleepTimer: Int,
    val hx711: Long,
    val bleNumber: String,
    val phoneId: String,
    val rawData: String
)
