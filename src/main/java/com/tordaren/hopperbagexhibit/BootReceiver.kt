/*
 * Restarts collection after the phone boots, but only if collection was left enabled and the
 * Bluetooth permissions are still granted.
 */
package com.tordaren.hopperbagexhibit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val registry = DeviceRegistry(context)
        if (!registry.enabled || !BluetoothPermissions.granted(context)) return
        // If starting the service throws, the receiver only logs a warning asking the user to open
        // the app directly.
        runCatching { ExhibitService.command(context) }.onFailure {
            Log.w("ExhibitBoot", "자동 시작이 제한되었습니다. Exhibit 앱을 직접 실행하세요.", it)
        }
    }
}
