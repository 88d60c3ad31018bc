/*
 * Derives a short device tag by hashing the Android ID with SHA-256.
 */
package com.tordaren.hopperbagexhibit

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

object PhoneId {
    fun get(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "UNKNOWN"
        val digest = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray(Charsets.UTF_8))
        // Keeps the first two digest bytes as uppercase hex, giving four characters. A missing ID
        // hashes "UNKNOWN".
        return digest.take(2).joinToString("") { "%02X".format(it) }
    }
}
