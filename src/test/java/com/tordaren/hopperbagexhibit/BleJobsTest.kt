/*
 * Drives ExhibitService through Phone from end to end. It covers search filtering and its timed
 * end, registering only a device the search found, and the link's phases with CALI sent before the
 * interval. It also follows a frame split across two notifications until it is shown and queued,
 * and checks reconnect backoff and links held while Bluetooth is off.
 */
package com.tordaren.hopperbagexhibit

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleJobsTest {
    /**
     * Registered addresses are stored without colons, while Phone.ADDRESS is in colon form.
     */
    private val device = RegisteredDevice("A1B2C3D4E5F6", Phone.NAME)

    @Before
    fun setUp() {
        Phone.reset()
        // The collector is down for these jobs, so readings stay queued.
        System.setProperty("exhibit.serverUrl", "http://127.0.0.1:9/Hopperbag/collector.php")
    }

    /**
     * Every connectGatt call to the HPB device adds one entry, so the size counts connection
     * attempts.
     */
    private fun gatts() = shadowOf(Phone.adapter.getRemoteDevice(Phone.ADDRESS)).bluetoothGatts

    @Test
    fun searchListsHpbAdvertisersOnlyAndEndsAfterItsTime() {
        Phone.command(ExhibitService.ACTION_SEARCH)
        assertTrue(ExhibitUiState.value.scanning)
        // "Other" lacks the HPB prefix and never reaches the discovered list.
        Phone.advertise("11:22:33:44:55:66", "Other", -40)
        Phone.advertise(Phone.ADDRESS, Phone.NAME, -60)
        assertEquals(listOf(DiscoveredDevice("A1B2C3D4E5F6", Phone.NAME, -60)), ExhibitUiState.value.discovered)
        Phone.idle(ExhibitConfig.SEARCH_DURATION_MS)
        assertFalse(ExhibitUiState.value.scanning)
        assertEquals("검색 완료 · HPB 기기 1대", ExhibitUiState.value.searchMessage)
    }

    @Test
    fun foundDeviceIsRegisteredAndAnUnfoundOneRefused() {
        Phone.command(ExhibitService.ACTION_SEARCH)
        Phone.advertise(Phone.ADDRESS, Phone.NAME, -60)
        // This address was never advertised in this search, so the service refuses to register it.
        Phone.command(ExhibitService.ACTION_ADD, "11:22:33:44:55:66")
        assertEquals("요청 처리 실패 검색 목록에서 기기를 선택해 주세요.", ExhibitUiState.value.error)
        Phone.command(ExhibitService.ACTION_ADD, Phone.ADDRESS)
        assertEquals(listOf(device), DeviceRegistry(Phone.app).load())
        assertEquals(listOf(device), ExhibitUiState.value.devices.map { it.device })
        assertEquals(1, gatts().size)
    }

    @Test
    fun linkGoesThroughEachPhaseAndSendsCaliThenTheInterval() {
        DeviceRegistry(Phone.app).save(listOf(device))
        // The interval is set before the link connects. writeStart therefore queues E005 after
        // CALI.
        Phone.command(ExhibitService.ACTION_INTERVAL, interval = 5)
        val gatt = Phone.answer()
        assertEquals(LinkPhase.SETTLING, Phone.phase())
        Phone.idle(ExhibitConfig.COMMAND_SETTLE_MS)
        assertEquals(LinkPhase.READY, Phone.phase())
        assertEquals("E005", String(shadowOf(gatt).latestWrittenBytes))
        val sent = ExhibitUiState.value.logs.map { it.message }
        assertTrue(sent.indexOf("${Phone.NAME} ← CALI") in 0 until sent.indexOf("${Phone.NAME} ← E005"))
        // A READY link gets the new interval at once through send.
        Phone.command(ExhibitService.ACTION_INTERVAL, interval = 10)
        assertEquals("E010", String(shadowOf(gatt).latestWrittenBytes))
    }

    @Test
    fun frameSplitOverTwoNotificationsShowsAndIsQueued() {
        DeviceRegistry(Phone.app).save(listOf(device))
        Phone.command()
        val gatt = Phone.answer()
        Phone.idle(ExhibitConfig.COMMAND_SETTLE_MS)
        // The decoder holds "FI 12 034 " until the second notification completes the frame. The
        // expected data reads "12" as 1 and 2, "034" as 34, and "00001234" as 1234.
        Phone.notify(gatt, "FI 12 034 ")
        Phone.notify(gatt, "00001234\r\n")
        val latest = ExhibitUiState.value.latest!!
        val expected = MeasurementData(1, 2, 34, 1234, "A1B2C3D4E5F6", PhoneId.get(Phone.app), "FI 12 034 00001234\r\n")
        assertEquals(expected, latest.data)
        assertEquals(Phone.NAME, latest.deviceName)
        assertEquals(latest, ExhibitUiState.value.received["A1B2C3D4E5F6"])
        // The collector address refuses connections, so the upload fails and the reading stays in
        // the queue.
        Phone.waitFor { !ExhibitUiState.value.uploading }
        assertEquals(1L, PendingUploadStore(Phone.app).count())
    }

    @Test
    fun dropWaitsAndReconnectsAndBluetoothOffHoldsLinksUntilOn() {
        DeviceRegistry(Phone.app).save(listOf(device))
        Phone.command()
        // This is the first drop, so failures becomes 1 and reconnectDelayMillis(1) is 2000 ms,
        // which the detail shows as 2 seconds.
        shadowOf(Phone.answer()).notifyDisconnection(Phone.ADDRESS)
        Phone.idle()
        assertEquals(LinkPhase.WAITING, Phone.phase())
        assertEquals("연결 끊김 (상태 0) · 2초 후 재연결", ExhibitUiState.value.devices.single().detail)
        // One millisecond short of the delay there is no new attempt. The final millisecond
        // triggers the second connectGatt.
        Phone.idle(ExhibitConfig.reconnectDelayMillis(1) - 1)
        assertEquals(1, gatts().size)
        Phone.idle(1)
        assertEquals(2, gatts().size)
        Phone.answer()
        Phone.idle(ExhibitConfig.COMMAND_SETTLE_MS)
        assertEquals(LinkPhase.READY, Phone.phase())

        // Turning the adapter off closes the connected link, which goes to WAITING without a
        // reconnect timer.
        shadowOf(Phone.adapter).setEnabled(false)
        bluetoothState(BluetoothAdapter.STATE_OFF)
        assertEquals(LinkPhase.WAITING, Phone.phase())
        assertTrue(shadowOf(gatts().last()).isClosed)
        shadowOf(Phone.adapter).setEnabled(true)
        bluetoothState(BluetoothAdapter.STATE_ON)
        // The closed link has a null gatt, so turning Bluetooth on connects it again as the third
        // attempt.
        assertEquals(3, gatts().size)
    }

    private fun bluetoothState(state: Int) {
        Phone.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        Phone.idle()
    }
}
