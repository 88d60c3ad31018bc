/*
 * Runs as a foreground Android service that keeps registered BLE devices connected, stores each
 * measurement they report in a persistent queue and uploads that queue to a server on one
 * background thread. Intents built by command() reach onStartCommand, which passes search, add,
 * remove, interval, retry and stop requests to ExhibitBleManager and DeviceRegistry and mirrors
 * results into ExhibitUiState. Measurements go from the BLE listener into receiveMeasurement, then
 * the pending store, then requestUploadDrain hands a drain to the executor, whose results are
 * posted back to the main handler. The draining flag, the nextUploadAttemptAt backoff deadline and
 * the destroying flag are shared across these threads, and no command is acted on until onCreate
 * sets initialized.
 */
package com.tordaren.hopperbagexhibit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class ExhibitService : Service() {

    /**
     * Network callbacks and executor results are posted to this main-thread handler, so their
     * changes to UI state and to fields such as networkValidated run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs every drain in order, and the pending.close() queued in onDestroy runs
     * only after any drain already queued or running.
     */
    private val networkExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * True from a successful request in requestUploadDrain until that drain's finally block, so at
     * most one drain is queued or running.
     */
    private val draining = AtomicBoolean(false)
    /**
     * Set first in onDestroy; every posted block, listener callback and drain loop checks it and
     * stops doing work once it is set.
     */
    private val destroying = AtomicBoolean(false)
    /**
     * elapsedRealtime deadline before which plain drain requests are skipped; 0 means no wait. A
     * failure at elapsed time t sets it to t + UPLOAD_RETRY_MS.
     */
    private val nextUploadAttemptAt = AtomicLong(0)

    private lateinit var registry: DeviceRegistry
    private lateinit var pending: PendingUploadStore
    private lateinit var ble: ExhibitBleManager

    private var networkValidated = false
    private var networkRegistered = false
    private var receiverRegistered = false
    /**
     * Stays false when registry.load() failed, so addDevice and removeDevice refuse to save and
     * the stored list is not overwritten by the empty fallback.
     */
    private var registryLoaded = false
    /**
     * Set only after ble is built; the receiver, onStartCommand and requestUploadDrain check it
     * because touching the lateinit ble earlier would throw.
     */
    private var initialized = false
    private var notificationScheduled = false
    /**
     * Starting at -10_000 makes the first scheduleNotification see an elapsed time of at least
     * 10_000 ms, so its delay is 0.
     */
    private var lastNotificationAt = -10_000L

    private val connectivity by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    // Periodically retries pending uploads while the service is alive.
    private val retryRunnable = object : Runnable {
        // Re-posts itself every UPLOAD_RETRY_MS without resetting the gate, so periodic retries
        // respect the backoff; onDestroy removes it with the handler's other callbacks.
        override fun run() {
            if (destroying.get()) return
            requestUploadDrain()
            handler.postDelayed(this, ExhibitConfig.UPLOAD_RETRY_MS)
        }
    }

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Ignores broadcasts until onCreate has created ble.
            if (!initialized) return
            if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            // TURNING_OFF is handled as off so ble reacts before the adapter finishes stopping;
            // TURNING_ON and the -1 default are ignored.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                BluetoothAdapter.STATE_ON -> ble.onBluetoothStateChanged(true)
                BluetoothAdapter.STATE_OFF,
                BluetoothAdapter.STATE_TURNING_OFF -> ble.onBluetoothStateChanged(false)
            }
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            // Read on the callback's thread, then applied on the main thread through the handler.
            val validated = networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            )
            handler.post {
                if (destroying.get()) return@post
                // Only a change from not validated to validated triggers a drain with the gate
                // reset; repeated updates while already validated (true then true) do nothing.
                val rising = validated && !networkValidated
                networkValidated = validated
                if (rising) requestUploadDrain(resetRetryGate = true)
            }
        }

        override fun onLost(network: Network) {
            // Only clears the flag, so the next validated network counts as a new rising edge.
            handler.post { networkValidated = false }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Without permission the service stops before startForeground and before any lateinit is
        // set, which is why onDestroy checks isInitialized.
        if (!BluetoothPermissions.granted(this)) {
            ExhibitUiState.update {
                it.copy(error = "Bluetooth 권한이 필요합니다.")
            }
            stopSelf()
            return
        }

        createNotificationChannel()
        // A service started with startForegroundService must call startForeground promptly, so
        // this comes before the storage reads below.
        startForeground(NOTIFICATION_ID, createNotification("전시 수집 서비스 시작 중"))

        registry = DeviceRegistry(this)
        pending = PendingUploadStore(applicationContext)
        // On failure the UI shows an empty list while registryLoaded stays false.
        val devices = try {
            registry.load().also { registryLoaded = true }
        } catch (e: Exception) {
            reportError(
                "기기 목록 읽기 실패 · 기존 목록을 덮어쓰지 않습니다.",
                e
            )
            emptyList()
        }
        // An unreadable queue is shown as 0 pending instead of failing startup.
        val pendingCount = try {
            pending.count()
        } catch (e: Throwable) {
            reportError("전송 대기함 읽기 실패", e)
            0L
        }
        // The stored value, or 0 when none is stored, is kept only if it is in
        // ExhibitConfig.INTERVAL_SECONDS; otherwise savedInterval is null.
        val savedInterval = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .getInt(PREF_INTERVAL, 0)
            .takeIf { it in ExhibitConfig.INTERVAL_SECONDS }

        ExhibitUiState.update {
            it.copy(
                running = true,
                intervalSeconds = savedInterval,
                phoneId = PhoneId.get(this),
                scanning = false,
                devices = devices.map(::DeviceUi),
                pendingCount = pendingCount,
                serverMessage = if (pendingCount > 0L) "전송 대기 ${pendingCount}건" else "수신 대기"
            )
        }

        ble = ExhibitBleManager(applicationContext, object : ExhibitBleManager.Listener {
            override fun onDeviceState(address: String, phase: LinkPhase, detail: String) {
                if (destroying.get()) return
                // Only the entry with a matching address changes; an address not in the list
                // leaves the state as it was.
                ExhibitUiState.update { state ->
                    state.copy(
                        devices = state.devices.map { device ->
                            if (device.device.address == address) {
                                device.copy(phase = phase, detail = detail)
                            } else {
                                device
                            }
                        }
                    )
                }
                scheduleNotification()
            }

            override fun onMeasurement(measurement: ReceivedMeasurement) {
                if (destroying.get()) return
                receiveMeasurement(measurement)
            }

            override fun onSearchState(scanning: Boolean, message: String) {
                if (destroying.get()) return
                // A new scan clears earlier results, while stopping a scan keeps them so a device
                // can still be picked for ACTION_ADD.
                ExhibitUiState.update { state ->
                    state.copy(
                        scanning = scanning,
                        searchMessage = message,
                        discovered = if (scanning) emptyList() else state.discovered
                    )
                }
            }

            override fun onDiscovered(device: DiscoveredDevice) {
                if (destroying.get()) return
                // Drops any earlier entry with the same address and appends the new one, so a
                // device found again moves to the end with its fresh data.
                ExhibitUiState.update { state ->
                    val discovered = state.discovered
                        .filterNot { it.address == device.address } + device
                    state.copy(
                        discovered = discovered
                    )
                }
            }

            override fun onLog(message: String) {
                if (!destroying.get()) log(message)
            }
        })
        // Applies the saved interval before initialized is set, so the first command already sees
        // it.
        ble.setInterval(savedInterval)
        initialized = true

        ContextCompat.registerReceiver(
            this,
            bluetoothReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED
        )
        // Recorded so onDestroy unregisters only what was registered.
        receiverRegistered = true

        // If registration fails, uploads still happen through retryRunnable, only without the
        // immediate drain a validated network would trigger.
        try {
            connectivity.registerDefaultNetworkCallback(networkCallback)
            networkRegistered = true
        } catch (e: Exception) {
            log("네트워크 상태 알림 등록 실패 · 주기적 재전송은 계속됩니다: ${e.message}")
        }

        // Posting now makes the first drain attempt run on the main thread's next pass.
        handler.post(retryRunnable)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // When onCreate stopped early for missing permission, commands are ignored and the system
        // is not asked to restart the service.
        if (!initialized) return START_NOT_STICKY

        // STOP saves enabled = false before stopping; if that save fails the error is reported and
        // the service still stops.
        if (intent?.action == ACTION_STOP) {
            try {
                registry.enabled = false
            } catch (e: Throwable) {
                reportError("중지 설정 저장 실패", e)
            }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        try {
            // Every command other than STOP, including START and the null intent of a sticky
            // restart, marks the registry enabled and passes the current device list to ble.start
            // before its own action.
            registry.enabled = true
            ble.start(ExhibitUiState.value.devices.map { it.device })
            when (intent?.action) {
                ACTION_SEARCH -> ble.startSearch()
                ACTION_STOP_SEARCH -> ble.stopSearch()
                // A missing address extra is passed as an empty string and left to the address
                // check in addDevice or removeDevice.
                ACTION_ADD -> addDevice(intent.getStringExtra(EXTRA_ADDRESS).orEmpty())
                ACTION_REMOVE -> removeDevice(intent.getStringExtra(EXTRA_ADDRESS).orEmpty())
                ACTION_INTERVAL -> {
                    // A missing extra gives -1; any value outside INTERVAL_SECONDS throws, and the
                    // catch below reports it.
                    val requested = intent.getIntExtra(EXTRA_INTERVAL, -1)
                        .takeIf { it in ExhibitConfig.INTERVAL_SECONDS }
                        ?: throw IllegalArgumentException("지원하지 않는 전송 주기입니다.")
                    // commit() writes synchronously and returns whether it succeeded; on false, UI
                    // state and ble are left unchanged, so the saved and applied intervals stay
                    // the same.
                    val saved = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                        .edit()
                        .putInt(PREF_INTERVAL, requested)
                        .commit()
                    if (!saved) throw IllegalStateException("주기 설정 저장 실패")
                    ExhibitUiState.update { it.copy(intervalSeconds = requested, error = null) }
                    ble.setInterval(requested)
                    log("측정 전송 주기 ${requested}초 설정 · ${ExhibitConfig.intervalCommand(requested)}")
                }
                ACTION_RETRY -> requestUploadDrain(resetRetryGate = true)
            }
            scheduleNotification()
        } catch (e: Exception) {
            reportError("요청 처리 실패", e)
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Adds only a device present in the current search results, taking its name from the scan; an
     * already registered address returns with no change. The registry is saved before UI state and
     * ble are touched, so a failed save changes nothing.
     */
    private fun addDevice(rawAddress: String) {
        if (!registryLoaded) {
            throw IllegalStateException("기존 기기 목록을 읽지 못해 새 등록을 중단합니다.")
        }
        val address = BleParser.normalizeMacAddress(rawAddress)
            ?: throw IllegalStateException("기기 주소가 올바르지 않습니다.")
        val existing = ExhibitUiState.value.devices.map { it.device }
        if (existing.any { it.address == address }) return
        val discovered = ExhibitUiState.value.discovered.firstOrNull { it.address == address }
            ?: throw IllegalStateException("검색 목록에서 기기를 선택해 주세요.")
        val device = RegisteredDevice(address, discovered.name)
        registry.save(existing + device)
        ExhibitUiState.update {
            it.copy(devices = it.devices + DeviceUi(device), error = null)
        }
        ble.add(device)
        log("${device.name} (${BleParser.colonAddress(address)}) 등록 완료 · 자동 연결 유지")
    }

    /**
     * Saves the filtered list first; an address that is not registered still saves the unchanged
     * list and calls ble.remove.
     */
    private fun removeDevice(rawAddress: String) {
        if (!registryLoaded) {
            throw IllegalStateException("기존 기기 목록을 읽지 못해 삭제를 중단합니다.")
        }
        val address = BleParser.normalizeMacAddress(rawAddress)
            ?: throw IllegalStateException("기기 주소가 올바르지 않습니다.")
        val updated = ExhibitUiState.value.devices.filterNot {
            it.device.address == address
        }
        registry.save(updated.map(DeviceUi::device))
        ExhibitUiState.update { it.copy(devices = updated, error = null) }
        ble.remove(address)
        scheduleNotification()
    }

    /**
     * Shows the measurement, keyed by bleNumber so a newer one replaces the older, then queues it
     * with its original receive time. If queueing fails it is shown but never uploaded.
     */
    private fun receiveMeasurement(measurement: ReceivedMeasurement) {
        val data = measurement.data
        ExhibitUiState.update { state ->
            state.copy(
                latest = measurement,
                received = state.received + (data.bleNumber to measurement)
            )
        }

        try {
            pending.enqueue(data, measurement.receivedAtMillis)
            val count = pending.count()
            ExhibitUiState.update {
                it.copy(pendingCount = count, serverMessage = "전송 대기 ${count}건")
            }
            requestUploadDrain()
        } catch (e: Exception) {
            reportError("수신 자료의 대기함 저장 실패 · 저장 공간을 확인하세요.", e)
        }
        scheduleNotification()
    }

    /**
     * The gate is reset before the time check, so retry commands and a newly validated network
     * skip the backoff. With a failure at t = 100_000, a request at 100_500 returns early when
     * 100_500 < 100_000 + UPLOAD_RETRY_MS, and the data stays queued.
     */
    private fun requestUploadDrain(resetRetryGate: Boolean = false) {
        if (!initialized || destroying.get()) return
        if (resetRetryGate) nextUploadAttemptAt.set(0L)
        if (SystemClock.elapsedRealtime() < nextUploadAttemptAt.get()) return
        if (!draining.compareAndSet(false, true)) return
        ExhibitUiState.update { it.copy(uploading = true) }
        // If the executor rejects the task, draining is cleared so later requests are not blocked
        // forever.
        try {
            networkExecutor.execute { drainPendingUploads() }
        } catch (error: Exception) {
            draining.set(false)
            ExhibitUiState.update { it.copy(uploading = false) }
            reportError("서버 전송 작업 시작 실패", error)
        }
    }

    /**
     * Runs on the executor. It reads up to 100 of the oldest items and sends each in turn,
     * re-reading until the store is empty. On the first failed send it sets the backoff deadline
     * and ends the whole drain, leaving that item queued.
     */
    private fun drainPendingUploads() {
        var backedOff = false
        try {
            while (!destroying.get()) {
                val batch = pending.oldest(100)
                if (batch.isEmpty()) break
                for (item in batch) {
                    if (destroying.get()) return
                    // The attempt is recorded in the store before the send.
                    pending.markAttempt(item.id)
                    val result = ServerApi.send(item)
                    if (result.isFailure) {
                        backedOff = true
                        nextUploadAttemptAt.set(SystemClock.elapsedRealtime() + ExhibitConfig.UPLOAD_RETRY_MS)
                        val error = result.exceptionOrNull()
                        handler.post {
                            if (destroying.get()) return@post
                            refreshPendingCount("서버 연결 대기")
                            log("서버 전송 실패 · 원래 수신시각으로 보관: ${error?.message}")
                        }
                        return
                    }

                    // Cannot throw here because the failure case returned above.
                    val serverResult = result.getOrThrow()
                    pending.remove(item.id)
                    // Taken on the executor right after the item is removed, so the time shown is
                    // when the upload finished, not when the main thread runs the post.
                    val uploadedAt = System.currentTimeMillis()
                    handler.post {
                        if (destroying.get()) return@post
                        ExhibitUiState.update { state ->
                            state.copy(
                                uploads = state.uploads + (
                                    item.bleNumber to UploadUi(
                                        measuredAtMillis = item.receivedAtMillis,
                                        uploadedAtMillis = uploadedAt,
                                        status = if (serverResult.ignored) {
                                            "HX711=0 · 서버 저장 제외 확인"
                                        } else {
                                            "서버 전송 완료"
                                        }
                                    )
                                )
                            )
                        }
                        refreshPendingCount(
                            if (serverResult.ignored) "HX711=0 · 저장 제외 확인"
                            else "서버 전송 완료"
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any other exception, such as a store read failing, applies the same backoff as a
            // failed send.
            backedOff = true
            nextUploadAttemptAt.set(SystemClock.elapsedRealtime() + ExhibitConfig.UPLOAD_RETRY_MS)
            handler.post {
                if (destroying.get()) return@post
                reportError("대기 자료 전송 처리 실패", e)
            }
        } finally {
            // Cleared before the main-thread post. If a measurement arrived while its drain
            // request was refused, the recount below sees it and, when no backoff happened, starts
            // a new drain; after a backoff the next try waits for retryRunnable or a retry
            // command.
            draining.set(false)
            val shouldContinue = !backedOff
            handler.post {
                if (destroying.get()) return@post
                ExhibitUiState.update { it.copy(uploading = false) }
                val count = try {
                    pending.count()
                } catch (e: Throwable) {
                    // If counting fails, the last count shown is kept.
                    ExhibitUiState.value.pendingCount
                }
                ExhibitUiState.update { it.copy(pendingCount = count) }
                scheduleNotification()
                if (shouldContinue && count > 0L) requestUploadDrain()
            }
        }
    }

    /**
     * With 3 items left and "서버 연결 대기", the message becomes "서버 연결 대기 · 대기 3건"; with 0 left it is
     * the message alone.
     */
    private fun refreshPendingCount(message: String) {
        val count = try {
            pending.count()
        } catch (e: Throwable) {
            ExhibitUiState.value.pendingCount
        }
        ExhibitUiState.update {
            it.copy(
                pendingCount = count,
                serverMessage = if (count > 0L) "$message · 대기 ${count}건" else message
            )
        }
        scheduleNotification()
    }

    private fun reportError(message: String, error: Throwable) {
        Log.e(TAG, message, error)
        // A throwable with no message gives the text followed by a trailing space.
        val detail = "$message ${error.message.orEmpty()}"
        ExhibitUiState.update { it.copy(error = detail) }
        ExhibitUiState.log(detail)
    }

    private fun log(message: String) {
        Log.i(TAG, message)
        ExhibitUiState.log(message)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Exhibit 전시용 BLE 수집",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "등록된 HPB 기기의 연결을 유지하고 수신 데이터를 서버로 전송합니다."
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun createNotification(text: String): Notification {
        // Request codes 0 and 1 keep the two PendingIntents distinct; the stop action leads to the
        // ACTION_STOP branch of onStartCommand.
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, ExhibitService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("Exhibit · HPB 전시 수집")
            .setContentText(text)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "수집 중지", stopIntent)
            .build()
    }

    /**
     * Limits updates to one per 2 seconds and merges bursts: while one is scheduled, further calls
     * return. With the last update at 10_000 and a call at 10_500, the delay is 1_500, and a call
     * at 11_000 is dropped, yet the run at 12_000 reads the latest snapshot.
     */
    private fun scheduleNotification() {
        if (destroying.get() || notificationScheduled) return
        notificationScheduled = true
        val elapsed = SystemClock.elapsedRealtime() - lastNotificationAt
        val delay = (2_000L - elapsed).coerceAtLeast(0L)
        handler.postDelayed({
            // Cleared first so new calls can schedule again even if this run exits early.
            notificationScheduled = false
            if (destroying.get()) return@postDelayed
            val snapshot = ExhibitUiState.value
            val connected = snapshot.devices.count { it.phase.connected }
            val text = "연결 $connected / 등록 ${snapshot.devices.size} · 전송 대기 ${snapshot.pendingCount}건"
            // A failed notify is ignored, and lastNotificationAt is still updated, so the throttle
            // holds.
            try {
                getSystemService(NotificationManager::class.java)
                    .notify(NOTIFICATION_ID, createNotification(text))
            } catch (_: Throwable) {
            }
            lastNotificationAt = SystemClock.elapsedRealtime()
        }, delay)
    }

    override fun onDestroy() {
        // Set before callbacks are removed so blocks posted afterwards by the executor or
        // listeners return early.
        destroying.set(true)
        // Cancels retryRunnable, any scheduled notification update and posted state updates.
        handler.removeCallbacksAndMessages(null)
        if (::ble.isInitialized) ble.close()
        if (receiverRegistered) {
            try {
                unregisterReceiver(bluetoothReceiver)
            } catch (_: Throwable) {
            }
        }
        if (networkRegistered) {
            try {
                connectivity.unregisterNetworkCallback(networkCallback)
            } catch (_: Throwable) {
            }
        }
        if (::pending.isInitialized) {
            // Queued behind any drain already on the single thread, which sees destroying and
            // stops; shutdown() still lets queued tasks run, so the store is closed after it is
            // last used there.
            networkExecutor.execute { pending.close() }
        }
        networkExecutor.shutdown()
        // Every device is shown as WAITING because ble has been closed.
        ExhibitUiState.update { state ->
            state.copy(
                running = false,
                scanning = false,
                devices = state.devices.map {
                    it.copy(phase = LinkPhase.WAITING, detail = "수집 서비스 중지")
                },
                uploading = false
            )
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ExhibitService"
        private const val CHANNEL_ID = "exhibit_ble_collection"
        private const val NOTIFICATION_ID = 2001
        private const val PREFS_NAME = "exhibit_settings"
        private const val PREF_INTERVAL = "interval_seconds"

        const val ACTION_START = "com.tordaren.hopperbagexhibit.START"
        const val ACTION_STOP = "com.tordaren.hopperbagexhibit.STOP"
        const val ACTION_SEARCH = "com.tordaren.hopperbagexhibit.SEARCH"
        const val ACTION_STOP_SEARCH = "com.tordaren.hopperbagexhibit.STOP_SEARCH"
        const val ACTION_ADD = "com.tordaren.hopperbagexhibit.ADD"
        const val ACTION_REMOVE = "com.tordaren.hopperbagexhibit.REMOVE"
        const val ACTION_INTERVAL = "com.tordaren.hopperbagexhibit.INTERVAL"
        const val ACTION_RETRY = "com.tordaren.hopperbagexhibit.RETRY"
        private const val EXTRA_ADDRESS = "address"
        private const val EXTRA_INTERVAL = "interval_seconds"

        /**
         * Throws before starting anything when permissions are missing. Extras are added only when
         * given, so ACTION_INTERVAL without intervalSeconds reaches the service as -1 and is
         * rejected there.
         */
        fun command(
            context: Context,
            action: String = ACTION_START,
            address: String? = null,
            intervalSeconds: Int? = null
        ) {
            if (!BluetoothPermissions.granted(context)) {
                throw IllegalStateException("Bluetooth 검색 / 연결 권한이 필요합니다.")
            }
            val intent = Intent(context, ExhibitService::class.java).setAction(action)
            if (address != null) intent.putExtra(EXTRA_ADDRESS, address)
            if (intervalSeconds != null) intent.putExtra(EXTRA_INTERVAL, intervalSeconds)
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
