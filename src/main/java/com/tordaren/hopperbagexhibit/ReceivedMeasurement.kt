/*
 * Pairs a parsed measurement with the sending device's name and arrival time.
 */
package com.tordaren.hopperbagexhibit

data class ReceivedMeasurement(
    val data: MeasurementData,
    val deviceName: String,
    val receivedAtMillis: Long
)
