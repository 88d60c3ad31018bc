/*
 * Runs MainActivity with the real service and checks what a visitor sees. It covers searching with
 * Bluetooth off, registering, the interval surviving a restart, confirmed removal, the
 * notification's stop action, error and log display, screen dimming, the ticking clock and refused
 * permissions. Every click is followed by runServices, because the screen acts by starting
 * ExhibitService with intents.
 */
package com.tordaren.hopperbagexhibit

import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ScreenJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val device = RegisteredDevice("A1B2C3D4E5F6", Phone.NAME)
    /**
     * Kept so tearDown can close the activity even when a test fails.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun open(granted: Boolean = true, bluetoothOn: Boolean = true): ActivityScenario<MainActivity> {
        Phone.reset(granted, bluetoothOn)
        // The collector address refuses connections, so no reading ever leaves the queue.
        System.setProperty("exhibit.serverUrl", "http://127.0.0.1:9/Hopperbag/collector.php")
        val opened = ActivityScenario.launch(MainActivity::class.java)
        scenario = opened
        Phone.runServices()
        return opened
    }

    @After
    fun tearDown() {
        scenario?.close()
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        Phone.runServices()
        compose.waitForIdle()
    }

    @Test
    fun searchWithBluetoothOffAsksToSwitchItOnThenRegistersAFoundDevice() {
        // With Bluetooth off, the search button asks the system to enable it instead of scanning.
        val scenario = open(bluetoothOn = false)
        click("기기 검색")
        assertFalse(ExhibitUiState.value.scanning)
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
            shadowOf(Phone.adapter).setEnabled(true)
            // A granted request makes the app start the search it was asked for, so the
            // stop-search label appears.
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
        Phone.runServices()
        compose.onNodeWithText("기기 검색 중지").assertExists()
        Phone.advertise(Phone.ADDRESS, Phone.NAME, -60)
        // The register button of the device just advertised.
        click("등록")
        compose.onNodeWithText("등록 / 연결 기기 숨기기 (1)").assertExists()
        compose.onNodeWithText("등록됨").assertExists()
        assertEquals(listOf(device), DeviceRegistry(Phone.app).load())
    }

    @Test
    fun intervalChoiceIsSavedAndKeptAfterARestart() {
        open()
        click("5초")
        compose.onNodeWithText("선택: 5초 · E005").assertExists()
        Phone.command(ExhibitService.ACTION_STOP)
        // The stored choice is cleared from the UI state, so the label can only come back from
        // what the service saved.
        ExhibitUiState.update { it.copy(intervalSeconds = null) }
        click("수집 시작")
        compose.onNodeWithText("선택: 5초 · E005").assertExists()
    }

    @Test
    fun removeAsksFirstThenForgetsTheDeviceAndKeepsItsQueue() {
        DeviceRegistry(Phone.app).save(listOf(device))
        PendingUploadStore(Phone.app).use { it.enqueue(MeasurementData(1, 2, 3, 4, device.address, "ABCD", "raw"), 1L) }
        open()
        // The first click only opens a confirmation dialog, so the device is still registered.
        click("삭제")
        assertEquals(1, ExhibitUiState.value.devices.size)
        // Matches the delete button inside the dialog, not the one on the device row.
        compose.onNode(hasText("삭제") and hasAnyAncestor(isDialog())).performClick()
        Phone.runServices()
        compose.onNodeWithText("등록된 기기가 없습니다.").assertExists()
        assertEquals(emptyList<RegisteredDevice>(), DeviceRegistry(Phone.app).load())
        // Removing a device does not touch readings already queued for upload.
        assertEquals(1L, PendingUploadStore(Phone.app).count())
    }

    @Test
    fun notificationStopEndsCollectingAndStartBringsItBack() {
        open()
        val manager = Phone.app.getSystemService(NotificationManager::class.java)
        // The stop action on the service's latest notification.
        val stop = shadowOf(manager).allNotifications.last().actions.single { it.title == "수집 중지" }
        stop.actionIntent.send()
        Phone.runServices()
        compose.onNodeWithText("수집 서비스 중지").assertExists()
        // Stopping also turns off the saved enabled flag, so a boot afterwards starts nothing.
        assertFalse(DeviceRegistry(Phone.app).enabled)
        click("수집 시작")
        compose.onNodeWithText("연결 0 / 등록 0").assertExists()
        assertTrue(DeviceRegistry(Phone.app).enabled)
    }

    @Test
    fun refusedRequestShowsTheErrorUntilClosedAndTheLogListsNewestFirst() {
        open()
        // The address was never found by a search, so the service reports an error that stays on
        // screen until it is closed.
        Phone.command(ExhibitService.ACTION_ADD, "11:22:33:44:55:66")
        compose.onNodeWithText("요청 처리 실패 검색 목록에서 기기를 선택해 주세요.").assertExists()
        click("닫기")
        assertNull(ExhibitUiState.value.error)
        Phone.command(ExhibitService.ACTION_INTERVAL, interval = 3)
        // The button shows the log count: two entries at this point.
        click("동작 로그 보기 (2)")
        // logs is kept oldest first. Reversing it gives the expected on-screen order, so row tops
        // sorted ascending mean the newest is shown first.
        val lines = ExhibitUiState.value.logs.asReversed().map { "${timeText(it.time)} ${it.message}" }
        assertEquals("측정 전송 주기 3초 설정 · E003", ExhibitUiState.value.logs.last().message)
        val tops = lines.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
    }

    @Test
    fun screenStaysOnDimsWhenIdleAndBrightensOnATouchWhileTheClockTicks() {
        open().onActivity { activity ->
            val window = activity.window
            // The window keeps the screen on for as long as the activity is shown.
            assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            Phone.idle(5 * 60 * 1_000L - 1_000)
            // A value of -1 leaves brightness to the system. One second before five idle minutes
            // it has not changed yet.
            assertEquals(-1f, window.attributes.screenBrightness)
            Phone.idle(1_000)
            // Brightness drops to 0 at five minutes idle, and any touch sets it back to -1.
            assertEquals(0f, window.attributes.screenBrightness)
            val now = SystemClock.uptimeMillis()
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            assertEquals(-1f, window.attributes.screenBrightness)
        }
        val first = clock()
        // A real second passes and the looper advances one second, and only then is the clock
        // expected to show a different time.
        Thread.sleep(1_000)
        Phone.idle(1_000)
        assertNotEquals(first, clock())
    }

    /**
     * Finds the clock as the node whose text matches hh:mm:ss, and returns that text.
     */
    private fun clock() = compose.onNode(SemanticsMatcher("clock") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) }
    }).fetchSemanticsNode().config[SemanticsProperties.Text].single().text

    @Test
    fun refusedPermissionsAreShownAndNothingStarts() {
        open(granted = false).onActivity {
            val request = shadowOf(it).lastRequestedPermission
            // Every requested permission is reported as denied.
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        Phone.runServices()
        assertFalse(ExhibitUiState.value.running)
        compose.onNodeWithText("Bluetooth 검색 / 연결 권한이 필요합니다. 기기 검색 버튼으로 다시 요청할 수 있습니다.").assertExists()
    }
}
