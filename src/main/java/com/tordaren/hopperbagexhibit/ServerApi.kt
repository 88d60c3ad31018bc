package com.tordaren.hopperbagexhibit

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The collector's answer to an accepted post; ignored means it confirmed not storing a reading
 * whose HX711 is 0.
 */
data class ServerResult(val ignored: Boolean)

object ServerApi {
    /**
     * The system property exhibit.serverUrl points the app at another collector, such as the
     * stand-in on the machine that runs it.
     */
    private val serverUrl get() = System.getProperty("exhibit.serverUrl") ?: ExhibitConfig.SERVER_URL

    /**
     * Any exception, including the IOExceptions thrown below, comes back as a failed Result
     * instead of propagating to the caller.
     */
    fun send(item: PendingUpload): Result<ServerResult> = runCatching {
        // The form fields carry the names of PendingUploadStore's columns.
        val form = listOf(
            "id" to item.id,
            "btn_key" to item.btnKey,
            "btn_long" to item.btnLong,
            "sleep_timer" to item.sleepTimer,
            "hx711" to item.hx711,
            "ble_number" to item.bleNumber,
            "phone_id" to item.phoneId,
            "raw_data" to item.rawData,
            "received_at" to item.receivedAtMillis,
            "attempt_count" to item.attemptCount
        ).joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value.toString(), "UTF-8")}" }
        val connection = URL(serverUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            connection.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // A non-2xx body arrives on errorStream, which may be null; it is read anyway so the
            // error can quote it.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val answer = stream?.bufferedReader()?.use { it.readText().trim() }.orEmpty()
            // Only the exact trimmed bodies "stored" and "ignored" count as success, so a 2xx with
            // any other body also fails.
            when {
                code !in 200..299 -> throw IOException("수집 서버 응답 HTTP $code $answer")
                answer == "stored" -> ServerResult(ignored = false)
                answer == "ignored" -> ServerResult(ignored = true)
                else -> throw IOException("수집 서버가 거부했습니다: $answer")
            }
        } finally {
            // Runs even when the answer is refused, so no connection outlives the call.
            connection.disconnect()
        }
    }
}
