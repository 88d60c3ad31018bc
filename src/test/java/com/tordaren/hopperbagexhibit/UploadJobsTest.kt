/*
 * Runs the upload path end to end under Robolectric against a local CollectorStub server. Each
 * test pushes one line through a BluetoothGatt notification, then waits on ExhibitUiState for the
 * expected server message. Before that, setUp starts the stub, points the "exhibit.serverUrl"
 * property at it, registers one device, issues a command, takes the answered gatt and idles
 * COMMAND_SETTLE_MS. The tests then check the stub's file, PendingUploadStore and the per-device
 * upload status.
 */
package com.tordaren.hopperbagexhibit

import android.bluetooth.BluetoothGatt
import collector.CollectorStub
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadJobsTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var stored: File
    private lateinit var collector: HttpServer
    private lateinit var gatt: BluetoothGatt

    @Before
    fun setUp() {
        Phone.reset()
        stored = File(folder.root, "readings.txt")
        // Port 0 lets the system pick a free port, which the next line reads back into the URL.
        collector = CollectorStub.start(0, stored.toPath())
        System.setProperty("exhibit.serverUrl", "http://127.0.0.1:${collector.address.port}/Hopperbag/collector.php")
        DeviceRegistry(Phone.app).save(listOf(RegisteredDevice("A1B2C3D4E5F6", Phone.NAME)))
        Phone.command()
        gatt = Phone.answer()
        Phone.idle(ExhibitConfig.COMMAND_SETTLE_MS)
    }

    @After
    fun tearDown() {
        collector.stop(0)
    }

    /**
     * Waits until the message matches and pendingCount reaches 0, so later assertions see a
     * finished upload.
     */
    private fun uploaded(message: String) = Phone.waitFor {
        ExhibitUiState.value.serverMessage == message && ExhibitUiState.value.pendingCount == 0L
    }

    @Test
    fun receivedReadingIsStoredByTheCollector() {
        Phone.notify(gatt, "FI 12 034 00001234\r\n")
        uploaded("서버 전송 완료")
        val fields = stored.readLines().single().split("\t")
        // subList(1, 8) skips the stored id column and the trailing received_at and attempt_count
        // columns; "FI 12 034 00001234" gives 1, 2, 34, 1234.
        assertEquals(listOf("1", "2", "34", "1234", "A1B2C3D4E5F6", PhoneId.get(Phone.app), "FI 12 034 00001234"), fields.subList(1, 8))
        assertEquals(0L, PendingUploadStore(Phone.app).count())
    }

    @Test
    fun hx711ZeroIsAnsweredAsNotStored() {
        Phone.notify(gatt, "FI 12 034 00000000\r\n")
        uploaded("HX711=0 · 저장 제외 확인")
        assertEquals("HX711=0 · 서버 저장 제외 확인", ExhibitUiState.value.uploads.getValue("A1B2C3D4E5F6").status)
        // The stub answers "ignored" for HX711 0 without writing, so the file is never created.
        assertEquals(false, stored.exists())
    }

    @Test
    fun downCollectorKeepsTheReadingUntilRetry() {
        // The port is kept so that the stub restarted below listens at the same URL set in setUp.
        val port = collector.address.port
        collector.stop(0)
        Phone.notify(gatt, "FI 12 034 00001234\r\n")
        Phone.waitFor { ExhibitUiState.value.serverMessage == "서버 연결 대기 · 대기 1건" && !ExhibitUiState.value.uploading }
        collector = CollectorStub.start(port, stored.toPath())
        Phone.command(ExhibitService.ACTION_RETRY)
        uploaded("서버 전송 완료")
        // Exactly one line shows that the retried reading was stored once.
        assertEquals(1, stored.readLines().size)
    }
}
