/*
 * Checks the pure rules on their own: address normalization, frame parsing and resynchronising,
 * interval commands and backoff, registry deduplication, and the upload queue's order and limits.
 */
package com.tordaren.hopperbagexhibit

import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val frame = "FI 12 034 00001234\r\n"

    @Test
    fun addressesNormalizeFromEitherFormAndOthersAreRejected() {
        // Both the colon and the plain hex forms become twelve upper-case hex digits without
        // separators; surrounding spaces are trimmed.
        assertEquals("A1B2C3D4E5F6", BleParser.normalizeMacAddress(" a1:b2:c3:d4:e5:f6 "))
        assertEquals("A1B2C3D4E5F6", BleParser.normalizeMacAddress("a1b2c3d4e5f6"))
        // Hyphens, and a mix of separated and unseparated parts, are both rejected.
        assertNull(BleParser.normalizeMacAddress("A1-B2-C3-D4-E5-F6"))
        assertNull(BleParser.normalizeMacAddress("A1:B2C3D4E5F6"))
        assertEquals("A1:B2:C3:D4:E5:F6", BleParser.colonAddress("a1b2c3d4e5f6"))
    }

    @Test
    fun parserRefusesMalformedFramesAndAddresses() {
        // A well-formed frame is refused when the device address does not normalize.
        assertNull(BleParser.parse(frame.toByteArray(), "A1-B2-C3-D4-E5-F6", "ABCD"))
        // Swapped line endings, a non-digit in any field, and one extra digit in the last field
        // all fail to parse.
        listOf("FI 12 034 00001234\n\r", "FI 1x 034 00001234\r\n", "FI 12 0x4 00001234\r\n", "FI 12 034 0000123x\r\n", "FI 12 034 000001234\r\n")
            .forEach { assertNull(it, BleParser.parse(it.toByteArray(), "A1B2C3D4E5F6", "ABCD")) }
    }

    @Test
    fun decoderResynchronisesOnNoiseAndFalseStarts() {
        val decoder = FrameDecoder()
        // The decoder skips the noise "xx" and the false start "FIFI 9", returns the one complete
        // frame, and holds its first five bytes as the start of the next.
        val frames = decoder.feed(("xxFIFI 9$frame" + frame.take(5)).toByteArray())
        assertEquals(listOf(frame), frames.map { String(it) })
        assertArrayEquals(frame.toByteArray(), decoder.feed(frame.drop(5).toByteArray()).single())
        decoder.feed("FI 12".toByteArray())
        // clear drops the held "FI 12", so the rest of a frame alone yields nothing.
        decoder.clear()
        assertEquals(emptyList<ByteArray>(), decoder.feed(frame.drop(5).toByteArray()))
    }

    @Test
    fun intervalCommandsArePaddedAndOnlyListedPeriodsAccepted() {
        // Each command is E followed by the seconds padded to three digits. Values not in
        // INTERVAL_SECONDS throw.
        assertEquals(listOf("E003", "E005", "E010", "E030"), ExhibitConfig.INTERVAL_SECONDS.map(ExhibitConfig::intervalCommand))
        assertThrows(IllegalArgumentException::class.java) { ExhibitConfig.intervalCommand(4) }
        // Both 0 and 1 give 2 s, and the delay caps at 30 s from 5 on.
        assertEquals(listOf(2_000L, 2_000L, 5_000L, 10_000L, 20_000L, 30_000L, 30_000L), (0..6).map(ExhibitConfig::reconnectDelayMillis))
    }

    @Test
    fun registryKeepsFirstPositionLatestNameAndSkipsBadEntries() {
        val registry = DeviceRegistry(Phone.app)
        assertFalse(registry.enabled)
        // Entries are deduplicated by normalized address: a duplicate keeps the first position but
        // takes the later name. The bad address is dropped, and a blank name becomes HPB plus the
        // last four hex digits, here HPB5566.
        val stored = JSONArray("""[{"address":"a1:b2:c3:d4:e5:f6","name":"one"},{"address":"bad"},{"address":"112233445566","name":" "},{"address":"A1B2C3D4E5F6","name":"two"}]""")
        Phone.app.getSharedPreferences("exhibit_devices", 0).edit().putString("devices", stored.toString()).commit()
        val expected = listOf(RegisteredDevice("A1B2C3D4E5F6", "two"), RegisteredDevice("112233445566", "HPB5566"))
        assertEquals(expected, registry.load())
        // save applies the same deduplication, so the stored list is unchanged.
        registry.save(expected + RegisteredDevice("A1B2C3D4E5F6", "three"))
        assertEquals(expected, registry.load())
    }

    @Test
    fun queueSendsOldestFirstCountsAttemptsAndClampsItsLimit() {
        PendingUploadStore(Phone.app).use { store ->
            val data = BleParser.parse(frame.toByteArray(), "A1B2C3D4E5F6", "ABCD")!!
            // Enqueue order is late, first, tie. oldest returns them by receive time, with ties
            // kept in enqueue order.
            val late = store.enqueue(data, 20L)
            val first = store.enqueue(data, 10L)
            val tie = store.enqueue(data, 10L)
            assertEquals(listOf(first.id, tie.id, late.id), store.oldest().map { it.id })
            // A limit of 0 is raised to 1.
            assertEquals(listOf(first.id), store.oldest(0).map { it.id })
            store.markAttempt(first.id)
            store.markAttempt(first.id)
            assertEquals(2, store.oldest(1).single().attemptCount)
            store.remove(first.id)
            // Removing an unknown id is not an error and changes nothing.
            store.remove("unknown")
            assertEquals(2L, store.count())
        }
    }
}
