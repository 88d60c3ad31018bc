package com.tordaren.hopperbagexhibit

/**
 * The last upload of one device's reading, as the drain reports it.
 */
data class UploadUi(
    val measuredAtMillis: Long,
    val uploadedAtMillis: Long,
    val status: String
)
