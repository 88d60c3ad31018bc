/*
 * Holds the constants for the server, device naming, commands and timing, plus helpers for the
 * interval command and the reconnect delay.
 */
package com.tordaren.hopperbagexhibit

import java.util.Locale

object ExhibitConfig {
    const val SERVER_URL = "https://collector.example/Hopperbag/collector.php"
    const val DEVICE_PREFIX = "HPB"
    const val START_COMMAND = "CALI"
    val INTERVAL_SECONDS = listOf(3, 5, 10, 30)

    const val SEARCH_DURATION_MS = 20_000L
    const val GATT_OPERATION_TIMEOUT_MS = 15_000L
    const val COMMAND_SETTLE_MS = 500L
    const val UPLOAD_RETRY_MS = 30_000L
    /**
     * A received row turns grey after a minute, twice the longest send interval.
     */
    const val TIMEOUT_MS = 60_000L

    /**
     * Only listed intervals pass require. For example, 5 becomes "E005" and 7 throws
     * IllegalArgumentException.
     */
    fun intervalCommand(seconds: Int): String {
        require(seconds in INTERVAL_SECONDS)
        return String.format(Locale.US, "E%03d", seconds)
    }

    /**
     * The delay grows with consecutive failures: 0 or 1 waits 2 s, 4 waits 20 s, and 5 or more
     * stay at 30 s.
     */
    fun reconnectDelayMillis(failures: Int): Long = when (failures) {
        0, 1 -> 2_000L
        2 -> 5_000L
        3 -> 10_000L
        4 -> 20_000L
        else -> 30_000L
    }
}
