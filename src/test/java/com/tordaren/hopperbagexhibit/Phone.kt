/*
 * Each helper idles the main looper after acting, so handler tasks it triggers have run before the
 * test asserts.
 */
package com.tordaren.hopperbagexhibit

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import java.time.Duration
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the phone around the app: its permissions and Bluetooth, the HPB device at the far end of
 * a link, and the system that runs ExhibitService for the intents the app starts it with.
 */
object Phone {
    /**
     * The colon form the Bluetooth APIs take; ExhibitBleManager keys the same device as
     * A1B2C3D4E5F6.
     */
    const val ADDRESS = "A1:B2:C3:D4:E5:F6"
    const val NAME = "HPB-E5F6"
    val app: Application get() = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    private var service: ServiceController<ExhibitService>? = null

    /**
     * Destroys any service left from the previous test and empties the shared UI state, so tests
     * do not see each other's links or logs.
     */
    fun reset(granted: Boolean = true, bluetoothOn: Boolean = true) {
        service?.destroy()
        service = null
        ExhibitUiState.update { ExhibitSnapshot() }
        if (granted) shadowOf(app).grantPermissions(*BluetoothPermissions.required())
        shadowOf(adapter).setEnabled(bluetoothOn)
    }

    /**
     * Drains every queued start intent. One controller is reused while the service keeps running,
     * and it is destroyed once the service stops itself, as the system would do.
     */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(ExhibitService::class.java).create()
            service = controller
            controller.withIntent(intent).startCommand(0, 1)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
        idle()
    }

    fun command(action: String = ExhibitService.ACTION_START, address: String? = null, interval: Int? = null) {
        ExhibitService.command(app, action, address, interval)
        runServices()
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due, including
     * delayed timeouts and reconnects.
     */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Waits for the upload thread, then runs what it handed to the main thread. */
    fun waitFor(condition: () -> Boolean) {
        // Tries up to 200 times with 25 ms sleeps, about five seconds, because uploads run on
        // another thread.
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        error("timed out: ${ExhibitUiState.value}")
    }

    fun advertise(address: String, name: String, rssi: Int) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            // The scan record is null, so the manager falls back to the device name set just
            // above.
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, rssi, 0))
        }
        idle()
    }

    /** The HPB device answers the newest connection to [address] with the UART service. */
    fun answer(address: String = ADDRESS): BluetoothGatt {
        // The last entry is the newest connectGatt call, which after reconnects is the only one
        // still open.
        val gatt = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.last()
        // uuid(1), uuid(2) and uuid(3) match the service, write and notify UUIDs the manager looks
        // up, so discovery and enabling notifications succeed.
        val service = BluetoothGattService(uuid(1), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(uuid(2), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        val notify = BluetoothGattCharacteristic(uuid(3), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), 0))
        service.addCharacteristic(notify)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(notify)
        // Reporting the connection triggers discovery and the descriptor write. Idling then leaves
        // the link in SETTLING.
        shadowOf(gatt).notifyConnection(address)
        idle()
        return gatt
    }

    fun notify(gatt: BluetoothGatt, text: String) {
        val characteristic = gatt.getService(uuid(1)).getCharacteristic(uuid(3))
        // Calls the three-argument callback directly, the form used on API 33 and above.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, text.toByteArray(Charsets.US_ASCII))
        idle()
    }

    fun phase() = ExhibitUiState.value.devices.single().phase

    private fun uuid(number: Int) = UUID.fromString("6E40000$number-B5A3-F393-E0A9-E50E24DCCA9E")
}
