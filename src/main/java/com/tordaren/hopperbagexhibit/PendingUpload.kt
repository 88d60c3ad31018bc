/*
 * One queued measurement as stored for later upload, with its arrival time and attempt count.
 */
package com.tordaren.hopperbagexhibit

data class PendingUpload(
    val id: String,
    val btnKey: Int,
    val btnLong: Int,
    val sleepTimer: Int,
    val hx711: Long,
    val bleNumber: String,
    val phoneId: String,
    val rawData: String,
    val receivedAtMillis: Long,
    val attemptCount: Int
)
