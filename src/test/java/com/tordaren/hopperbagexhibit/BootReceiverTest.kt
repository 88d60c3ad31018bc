/*
 * Checks that boot starts ExhibitService with ACTION_START only when the Bluetooth permissions are
 * granted and collecting was left enabled. A package-replaced broadcast starts nothing.
 */
package com.tordaren.hopperbagexhibit

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    /**
     * Returns null when the broadcast started no service.
     */
    private fun boot(): Intent? {
        Phone.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Phone.idle()
        return shadowOf(Phone.app).nextStartedService
    }

    @Test
    fun bootStartsCollectingOnlyWhenLeftOnWithThePermissions() {
        Phone.reset(granted = false)
        DeviceRegistry(Phone.app).enabled = true
        assertNull(boot())
        shadowOf(Phone.app).grantPermissions(*BluetoothPermissions.required())
        DeviceRegistry(Phone.app).enabled = false
        assertNull(boot())
        DeviceRegistry(Phone.app).enabled = true
        BootReceiver().onReceive(Phone.app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(shadowOf(Phone.app).nextStartedService)
        assertEquals(ExhibitService.ACTION_START, boot()?.action)
    }
}
