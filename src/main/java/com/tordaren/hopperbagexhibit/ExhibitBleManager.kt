/*
 * Scans for advertisers whose name starts with ExhibitConfig.DEVICE_PREFIX and keeps one Link per
 * registered device. Each link is driven through connect, service discovery, enabling
 * notifications, a settle wait and a queue of ASCII command writes until it reaches READY. All
 * state changes run on the main-thread handler: GATT callbacks are re-posted there and ignored
 * when their BluetoothGatt is no longer the link's current one. Any failure or timeout goes
 * through drop, which closes the link and schedules a reconnect after a delay that grows with
 * consecutive failures. Turning Bluetooth off closes every link with no retry until it comes back
 * on. Notified bytes are reassembled into frames per link, parsed, and handed to the Listener as
 * measurements.
 */
package com.tordaren.hopperbagexhibit

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.UUID

/**
 * Finds HPB advertisers and keeps each registered device linked: services, notifications, CALI,
 * then the interval command. The service checks the Bluetooth permissions before it creates this.
 */
@SuppressLint("MissingPermission")
class ExhibitBleManager(private val context: Context, private val listener: Listener) {

    /**
     * Calls made from GATT callbacks and handler tasks arrive on the main thread, because both
     * pass through the main-looper handler below.
     */
    interface Listener {
        fun onDeviceState(address: String, phase: LinkPhase, detail: String)
        fun onMeasurement(measurement: ReceivedMeasurement)
        fun onSearchState(scanning: Boolean, message: String)
        fun onDiscovered(device: DiscoveredDevice)
        fun onLog(message: String)
    }

    /**
     * Every timeout, settle wait, reconnect and re-posted GATT callback runs on this handler.
     * Links, their queues and their phases are therefore only touched from the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This is null when there is no BluetoothManager. startSearch then reports that LE is
     * unsupported, and connect treats the link as if Bluetooth were off.
     */
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    /**
     * Keyed by RegisteredDevice.address in normalized form without colons, and kept in insertion
     * order. drop compares by identity against this map to tell whether a link is still wanted.
     */
    private val links = linkedMapOf<String, Link>()
    /**
     * Distinct addresses seen in the current search. It is cleared by startSearch, and its size is
     * the count that finishSearch reports.
     */
    private val found = mutableSetOf<String>()
    /**
     * Resolved on the first parsed frame, not at construction.
     */
    private val phoneId by lazy { PhoneId.get(context) }
    private var intervalSeconds: Int? = null
    private var scanning = false
    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending end of a search when
     * it is restarted, stopped or fails.
     */
    private val searchTimeout = Runnable { finishSearch("검색 완료") }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Uses the advertised name first and falls back to the cached device name. Results
            // with neither name are ignored.
            val name = result.scanRecord?.deviceName ?: result.device.name ?: return
            // The scanning check discards results that are still delivered after stopScan.
            if (!scanning || !name.startsWith(ExhibitConfig.DEVICE_PREFIX)) return
            // Addresses that do not normalize are skipped. Normalizing also keeps the found set
            // free of duplicates that differ only in format.
            val address = BleParser.normalizeMacAddress(result.device.address) ?: return
            found += address
            listener.onDiscovered(DiscoveredDevice(address, name, result.rssi))
        }

        // found is not reported here, unlike the message built in finishSearch.
        override fun onScanFailed(errorCode: Int) {
            scanning = false
            handler.removeCallbacks(searchTimeout)
            listener.onSearchState(false, "기기 검색 실패 (오류 $errorCode)")
        }
    }

    /**
     * One link per registered device. It owns the frame decoder, so partial frames from different
     * devices never mix. The head of commands is the write currently in flight.
     */
    private inner class Link(val device: RegisteredDevice) {
        val decoder = FrameDecoder()
        val commands = ArrayDeque<String>()
        var gatt: BluetoothGatt? = null
        var phase = LinkPhase.WAITING
        /**
         * Counts consecutive drops for the backoff. It resets to 0 only when the link reaches
         * READY from WRITING.
         */
        var failures = 0
        val reconnect = Runnable { connect(this) }
        /**
         * The phase is read when the timeout fires, so the message names the step that stalled.
         */
        val timeout = Runnable { drop(this, "${phase.label} 시간 초과") }
        val settled = Runnable { writeStart(this) }

        // GATT callbacks arrive on a binder thread; each is handed to the main thread and dropped
        // when it belongs to a connection this link has already closed.
        val callback = object : BluetoothGattCallback() {
            // A non-success status, even when newState is connected, is treated the same as a
            // disconnect.
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = onMain(gatt) {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    step(this@Link, LinkPhase.DISCOVERING)
                    // DISCOVERING has already posted its timeout, so a discovery that never calls
                    // back is dropped too.
                    if (!gatt.discoverServices()) drop(this@Link, "서비스 확인 실패")
                } else {
                    drop(this@Link, "연결 끊김 (상태 $status)")
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = onMain(gatt) {
                enableNotify(this@Link, gatt, status)
            }

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = onMain(gatt) {
                // drop returns Unit, so returning its result ends the callback.
                if (status != BluetoothGatt.GATT_SUCCESS) return@onMain drop(this@Link, "Notify 설정 실패 (상태 $status)")
                step(this@Link, LinkPhase.SETTLING)
                handler.postDelayed(settled, ExhibitConfig.COMMAND_SETTLE_MS)
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = onMain(gatt) {
                // The message reads the head command before drop runs, because closeLink clears
                // the queue.
                if (status != BluetoothGatt.GATT_SUCCESS) return@onMain drop(this@Link, "${commands.firstOrNull()} 전송 실패 (상태 $status)")
                // The command is removed only after the write succeeds, so while a write is
                // pending the queue is never empty. send relies on this.
                listener.onLog("${device.name} ← ${commands.removeFirst()}")
                writeNext(this@Link)
            }

            // Below API 33 only this form is used, so on API 33 and above the three-argument form
            // alone feeds the decoder. The bytes are copied before the hop to the main thread
            // because the characteristic's value field can be replaced by a later notification.
            @Deprecated("Android 13 calls the form with the value")
            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                @Suppress("DEPRECATION")
                val value = characteristic.value ?: return
                if (Build.VERSION.SDK_INT < 33) onMain(gatt) { receive(this@Link, value.copyOf()) }
            }

            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
                onMain(gatt) { receive(this@Link, value) }

            private fun onMain(gatt: BluetoothGatt, action: () -> Unit) {
                // This is an identity check made when the task runs. After closeLink sets gatt to
                // null, or after a reconnect installs a new BluetoothGatt, callbacks from the old
                // connection do nothing.
                handler.post { if (this@Link.gatt === gatt) action() }
            }
        }
    }

    /**
     * Runs before every service command, so it begins only the links it does not hold yet.
     */
    fun start(devices: List<RegisteredDevice>) {
        devices.forEach(::add)
    }

    /**
     * Registers the link and connects at once. An address that is already linked is ignored.
     */
    fun add(device: RegisteredDevice) {
        if (device.address in links) return
        val link = Link(device)
        links[device.address] = link
        connect(link)
    }

    fun remove(address: String) {
        // This is not reported to the listener. Because the link has left the map, a drop still in
        // flight schedules no reconnect for it.
        links.remove(address)?.let(::closeLink)
    }

    /**
     * The value is stored for writeStart, so links that have not reached it yet pick it up. Only
     * READY links are sent it now. A null value clears it and sends nothing.
     */
    fun setInterval(seconds: Int?) {
        intervalSeconds = seconds
        if (seconds == null) return
        links.values.filter { it.phase == LinkPhase.READY }.forEach { send(it, ExhibitConfig.intervalCommand(seconds)) }
    }

    fun startSearch() {
        // The scanner is null when there is no adapter or when it is off. The reason message tells
        // these two cases apart.
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            val reason = if (adapter == null) "Bluetooth LE를 지원하지 않는 기기입니다." else "Bluetooth가 꺼져 있어 검색할 수 없습니다."
            return listener.onSearchState(false, reason)
        }
        // Restarting stops the previous scan first, because starting a second scan with the same
        // callback object fails.
        if (scanning) scanner.stopScan(scanCallback)
        scanning = true
        found.clear()
        // Whole seconds by integer division: a 12_500 ms duration would show 12.
        listener.onSearchState(true, "HPB 기기 검색 중 (${ExhibitConfig.SEARCH_DURATION_MS / 1000}초)")
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // There are no scan filters, so every advertiser reaches scanCallback, and the name prefix
        // is checked there.
        scanner.startScan(null, settings, scanCallback)
        // Re-posting measures the search time from the latest start.
        handler.removeCallbacks(searchTimeout)
        handler.postDelayed(searchTimeout, ExhibitConfig.SEARCH_DURATION_MS)
    }

    fun stopSearch() {
        finishSearch("검색 중지")
    }

    fun onBluetoothStateChanged(on: Boolean) {
        if (on) {
            // Only links whose gatt is null are reconnected: those closed below or waiting to
            // reconnect. Their pending reconnect is cancelled so connect does not run twice.
            links.values.filter { it.gatt == null }.forEach {
                handler.removeCallbacks(it.reconnect)
                connect(it)
            }
            return
        }
        if (scanning) finishSearch("Bluetooth 꺼짐 · 검색 중지")
        // closeLink cancels each link's reconnect, and failures are not raised, so links stay in
        // WAITING until Bluetooth comes back on.
        links.values.forEach {
            closeLink(it)
            report(it, LinkPhase.WAITING, BLUETOOTH_OFF)
        }
    }

    fun close() {
        stopScan()
        links.values.forEach(::closeLink)
        links.clear()
        // This also removes GATT callbacks that were posted but have not run yet, along with the
        // search timeout.
        handler.removeCallbacksAndMessages(null)
    }

    private fun finishSearch(message: String) {
        handler.removeCallbacks(searchTimeout)
        stopScan()
        // Also called from stopSearch when no scan is running; it then still reports the count
        // from the last search.
        listener.onSearchState(false, "$message · HPB 기기 ${found.size}대")
    }

    private fun stopScan() {
        // The adapter may already be off, and then stopScan throws.
        if (scanning) runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        scanning = false
    }

    private fun connect(link: Link) {
        if (adapter?.isEnabled != true) {
            // No reconnect is scheduled here. The link waits for onBluetoothStateChanged(true).
            return report(link, LinkPhase.WAITING, BLUETOOTH_OFF)
        }
        // getRemoteDevice needs the colon form. An address that cannot be converted is left
        // without any report or retry.
        val address = BleParser.colonAddress(link.device.address) ?: return
        report(link, LinkPhase.WAITING, "연결 시도 중")
        // The timeout is posted before connectGatt, so a connection that never reports a state
        // change is dropped after GATT_OPERATION_TIMEOUT_MS.
        handler.postDelayed(link.timeout, ExhibitConfig.GATT_OPERATION_TIMEOUT_MS)
        link.gatt = adapter.getRemoteDevice(address)
            .connectGatt(context, false, link.callback, BluetoothDevice.TRANSPORT_LE)
        if (link.gatt == null) drop(link, "연결 요청 실패")
    }

    private fun enableNotify(link: Link, gatt: BluetoothGatt, status: Int) {
        val notify = gatt.getService(SERVICE_UUID)?.getCharacteristic(NOTIFY_UUID)
        val config = notify?.getDescriptor(CLIENT_CONFIG_UUID)
        // A failed discovery status, or any missing link in the chain from service to descriptor,
        // ends in the same drop.
        if (status != BluetoothGatt.GATT_SUCCESS || config == null) {
            return drop(link, "HPB 서비스를 찾지 못했습니다")
        }
        step(link, LinkPhase.ENABLING)
        @Suppress("DEPRECATION")
        val written = gatt.setCharacteristicNotification(notify, true) &&
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && gatt.writeDescriptor(config)
        if (!written) drop(link, "Notify 설정 실패")
    }

    private fun writeStart(link: Link) {
        step(link, LinkPhase.WRITING)
        // Clearing first means nothing left over can precede the start command. With an interval
        // of 5 the queue becomes START_COMMAND, then E005.
        link.commands.clear()
        link.commands += ExhibitConfig.START_COMMAND
        intervalSeconds?.let { link.commands += ExhibitConfig.intervalCommand(it) }
        writeNext(link)
    }

    private fun send(link: Link, command: String) {
        link.commands += command
        // A queue size of 1 means no write was in flight, so writing starts now. Otherwise the
        // pending write's callback chains to this command.
        if (link.commands.size == 1) writeNext(link)
    }

    private fun writeNext(link: Link) {
        // Each write gets a fresh timeout window, posted again after it is issued.
        handler.removeCallbacks(link.timeout)
        val command = link.commands.firstOrNull()
        if (command == null) {
            // Only a link in WRITING moves to READY. A later send on a READY link stays in READY
            // once its queue drains.
            if (link.phase == LinkPhase.WRITING) {
                link.failures = 0
                step(link, LinkPhase.READY)
            }
            return
        }
        // A null gatt means the link was closed in the meantime.
        val gatt = link.gatt ?: return
        val characteristic = gatt.getService(SERVICE_UUID)?.getCharacteristic(WRITE_UUID)
            ?: return drop(link, "명령 특성을 찾지 못했습니다")
        @Suppress("DEPRECATION")
        val written = characteristic.setValue(command.toByteArray(Charsets.US_ASCII)) && gatt.writeCharacteristic(characteristic)
        if (!written) return drop(link, "$command 전송 실패")
        handler.postDelayed(link.timeout, ExhibitConfig.GATT_OPERATION_TIMEOUT_MS)
    }

    private fun receive(link: Link, bytes: ByteArray) {
        // feed can return zero, one or several complete frames per notification. Leftover bytes
        // stay in the decoder for the next notification.
        for (frame in link.decoder.feed(bytes)) {
            val data = BleParser.parse(frame, link.device.address, phoneId)
            if (data == null) {
                // A frame that cannot be parsed is only logged; the frames after it are still
                // processed.
                listener.onLog("${link.device.name} 프레임 해석 실패: ${frame.toString(Charsets.US_ASCII).trim()}")
                continue
            }
            listener.onMeasurement(ReceivedMeasurement(data, link.device.name, System.currentTimeMillis()))
        }
    }

    /**
     * Every step but the settle wait and READY is bounded by GATT_OPERATION_TIMEOUT_MS.
     */
    private fun step(link: Link, phase: LinkPhase) {
        // The same Runnable is removed before it is posted again, so at most one timeout is
        // pending per link.
        handler.removeCallbacks(link.timeout)
        if (phase != LinkPhase.SETTLING && phase != LinkPhase.READY) {
            handler.postDelayed(link.timeout, ExhibitConfig.GATT_OPERATION_TIMEOUT_MS)
        }
        report(link, phase, phase.label)
    }

    private fun drop(link: Link, reason: String) {
        // The link is closed before the map check, so a removed or replaced link is still torn
        // down.
        closeLink(link)
        // A link that was removed or replaced is not reconnected.
        if (links[link.device.address] !== link) return
        link.failures++
        val delay = ExhibitConfig.reconnectDelayMillis(link.failures)
        report(link, LinkPhase.WAITING, "$reason · ${delay / 1000}초 후 재연결")
        listener.onLog("${link.device.name} $reason")
        handler.postDelayed(link.reconnect, delay)
    }

    /**
     * Also used for remove, close and Bluetooth off. It therefore cancels all three of the link's
     * own runnables.
     */
    private fun closeLink(link: Link) {
        handler.removeCallbacks(link.timeout)
        handler.removeCallbacks(link.settled)
        handler.removeCallbacks(link.reconnect)
        val gatt = link.gatt
        // gatt is cleared before disconnect and close. Any callback they trigger then fails the
        // identity check in onMain.
        link.gatt = null
        link.decoder.clear()
        link.commands.clear()
        gatt?.disconnect()
        gatt?.close()
    }

    private fun report(link: Link, phase: LinkPhase, detail: String) {
        // The phase is stored before the listener is told. The timeout runnable and writeNext read
        // it later.
        link.phase = phase
        listener.onDeviceState(link.device.address, phase, detail)
    }

    private companion object {
        /**
         * Shared by connect while the adapter is off and by the Bluetooth-off broadcast handling.
         */
        const val BLUETOOTH_OFF = "Bluetooth 꺼짐 · 켜지면 다시 연결"
        // Nordic UART service: frames are notified on its TX characteristic, commands written to RX.
        val SERVICE_UUID: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val WRITE_UUID: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val NOTIFY_UUID: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }
}
