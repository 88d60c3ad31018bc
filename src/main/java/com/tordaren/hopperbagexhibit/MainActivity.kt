/*
 * Hosts the exhibit's Compose screen and turns its callbacks into commands for ExhibitService,
 * after checking Bluetooth permissions and, for searches, that the adapter is on. ensureService
 * stores the action and address in pendingAction and pendingAddress first, so the permission and
 * enable-Bluetooth result callbacks can replay the same command once the user answers. Failures
 * reach ExhibitUiState both as the on-screen error and as a log entry. One main-looper Handler
 * runs a once-a-second clock and a dim timer. Touches and commands restore brightness and re-arm
 * the dim, and the lifecycle callbacks start, stop and clear these posts.
 */
package com.tordaren.hopperbagexhibit

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    /**
     * One handler carries both the clock tick and the dim timer, so
     * removeCallbacksAndMessages(null) in onDestroy clears both.
     */
    private val screenHandler = Handler(Looper.getMainLooper())
    /**
     * Compose state, so each write from clockRunnable recomposes ExhibitScreen with the new time.
     */
    private var clockText by mutableStateOf("--:--:--")
    /**
     * Holds the last requested command so the launcher callbacks can re-run it after a permission
     * or enable dialog returns.
     */
    private var pendingAction = ExhibitService.ACTION_START
    private var pendingAddress: String? = null
    /**
     * Limits the notification prompt to at most one per activity instance.
     */
    private var notificationRequested = false

    private val dimScreenRunnable = Runnable {
        setScreenBrightness(DIM_BRIGHTNESS)
    }
    /**
     * Reposts itself every 1000 ms until onStop removes it.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            clockText = timeText(System.currentTimeMillis())
            screenHandler.postDelayed(this, 1_000)
        }
    }
    /**
     * The result map is ignored: granted() is checked again, so a partly granted set counts as
     * denied.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (BluetoothPermissions.granted(this)) {
            executeCommand(pendingAction, pendingAddress)
            requestNotificationPermission()
        } else {
            showError("Bluetooth 검색 / 연결 권한이 필요합니다. 기기 검색 버튼으로 다시 요청할 수 있습니다.")
        }
    }
    private val notificationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }
    /**
     * Only reached when a search finds the adapter off, and RESULT_OK replays that stored search.
     */
    private val enableBluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) executeCommand(pendingAction, pendingAddress)
        else showError("Bluetooth를 켜야 기기를 검색하거나 연결할 수 있습니다.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // versionName can be null, and orEmpty turns that into an empty string for display.
        val version = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        ExhibitUiState.update { it.copy(phoneId = PhoneId.get(this)) }
        setContent {
            MaterialTheme {
                ExhibitScreen(
                    ExhibitUiState.value,
                    version,
                    clockText,
                    { action, address ->
                        showScreenTemporarily()
                        ensureService(action, address)
                    },
                    { seconds ->
                        showScreenTemporarily()
                        ensureService(
                            ExhibitService.ACTION_INTERVAL,
                            seconds.toString()
                        )
                    },
                    {
                        ExhibitUiState.update { it.copy(error = null) }
                    },
                    { showScreenTemporarily() }
                )
            }
        }
        // At startup, ACTION_START is sent with no address, so missing permissions are requested
        // at once.
        ensureService()
    }

    private fun ensureService(action: String = ExhibitService.ACTION_START, address: String? = null) {
        pendingAction = action
        pendingAddress = address
        // Without permissions the command is deferred, and permissionLauncher's callback later
        // runs it from the pending fields.
        if (!BluetoothPermissions.granted(this)) {
            permissionLauncher.launch(BluetoothPermissions.required())
            return
        }
        executeCommand(action, address)
        requestNotificationPermission()
    }

    private fun executeCommand(action: String, address: String?) {
        try {
            // Only a search checks the adapter; all other actions go straight to the service.
            if (action == ExhibitService.ACTION_SEARCH) {
                val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
                // check throws IllegalStateException, which the catch below shows as an error.
                check(adapter != null) { "Bluetooth LE를 지원하지 않는 기기입니다." }
                if (!adapter.isEnabled) {
                    enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                    return
                }
            }
            // For the interval command the address slot carries the seconds value instead
            ExhibitService.command(
                this,
                action,
                address.takeIf { action != ExhibitService.ACTION_INTERVAL },
                if (action == ExhibitService.ACTION_INTERVAL) address?.toIntOrNull() else null
            )
        } catch (error: Exception) {
            showError("요청을 실행하지 못했습니다: ${error.message}")
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // prompt.
        if (notificationRequested || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        notificationRequested = true
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun showError(message: String) {
        ExhibitUiState.update { it.copy(error = message) }
        ExhibitUiState.log(message)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN resets the timer, so a drag counts once, and the event is still passed
        // on.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) showScreenTemporarily()
        return super.dispatchTouchEvent(event)
    }

    private fun showScreenTemporarily() {
        // Removing first keeps a single pending dim, so each touch restarts the full delay.
        screenHandler.removeCallbacks(dimScreenRunnable)
        setScreenBrightness(NORMAL_BRIGHTNESS)
        val delay = if (isCharging()) BRIGHT_TIME_CHARGING_MS else BRIGHT_TIME_NORMAL_MS
        screenHandler.postDelayed(dimScreenRunnable, delay)
    }

    private fun isCharging(): Boolean {
        // A null receiver returns the sticky battery intent without registering; if none comes
        // back, -1 is treated as not charging.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
    }

    private fun setScreenBrightness(brightness: Float) {
        // Reassigning window.attributes is what makes the window apply the new brightness.
        window.attributes = window.attributes.apply { screenBrightness = brightness }
    }

    override fun onStart() {
        super.onStart()
        // Removing before run() stops a restart from adding a second tick chain, and the immediate
        // run avoids a one-second blank.
        screenHandler.removeCallbacks(clockRunnable)
        clockRunnable.run()
    }

    override fun onResume() {
        super.onResume()
        // With the screen kept on, the dim timer takes the place of normal screen sleep.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        showScreenTemporarily()
    }

    override fun onPause() {
        // Cancels any pending dim and restores brightness so the window is not left dark while
        // paused.
        screenHandler.removeCallbacks(dimScreenRunnable)
        setScreenBrightness(NORMAL_BRIGHTNESS)
        super.onPause()
    }

    override fun onStop() {
        screenHandler.removeCallbacks(clockRunnable)
        super.onStop()
    }

    override fun onDestroy() {
        screenHandler.removeCallbacksAndMessages(null)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroy()
    }

    companion object {
        private const val BRIGHT_TIME_NORMAL_MS = 5 * 60 * 1_000L
        private const val BRIGHT_TIME_CHARGING_MS = 5 * 60 * 1_000L
        /**
         * -1f is WindowManager's no-override value, so the system brightness applies.
         */
        private const val NORMAL_BRIGHTNESS = -1f
        private const val DIM_BRIGHTNESS = 0.0f
    }
}
