/*
 * Binds the collector to port 0 so the system picks a free port. That port is written into
 * exhibit.serverUrl before launch, so the app's posts reach it.
 */
package com.tordaren.hopperbagexhibit

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import collector.CollectorStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: opens the app as its launcher does, with the collector stand-in running, and saves
 * what the screen shows to target/exhibit-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class ExhibitStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun appOpensWithTheServiceRunning() {
        // Readings the collector receives are written to this file.
        val collector = CollectorStub.start(0, File("target/collector-readings.txt").toPath())
        System.setProperty("exhibit.serverUrl", "http://127.0.0.1:${collector.address.port}/Hopperbag/collector.php")
        Phone.reset()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Runs the ExhibitService start that MainActivity requested, so the running flag and the
        // connection counters are set before the text checks.
        Phone.runServices()
        assertTrue(ExhibitUiState.value.running)
        compose.onNodeWithText("v1.0").assertExists()
        compose.onNodeWithText("연결 0 / 등록 0").assertExists()
        compose.onNodeWithText("기기 검색").assertExists()
        compose.onNodeWithText("검색 장치 목록 숨기기 (0)").assertExists()

        lateinit var picture: Bitmap
        // Stays -1 if the PixelCopy callback never runs, which makes the assertion below fail.
        var copied = -1
        scenario.onActivity {
            val view = it.window.decorView
            picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(it.window, picture, { result -> copied = result }, Handler(Looper.getMainLooper()))
        }
        // The copy result is posted to the main looper, so the looper must be idled before copied
        // is read.
        Phone.idle()
        assertEquals(PixelCopy.SUCCESS, copied)
        File("target/exhibit-start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A stop delay of 0 closes the collector right away.
        collector.stop(0)
    }
}
