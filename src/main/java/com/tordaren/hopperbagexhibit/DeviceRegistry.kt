/*
 * Stores the registered devices as a JSON array of address and name objects in private
 * SharedPreferences, along with the collection-enabled flag. Writes use commit, so a failed save
 * throws instead of passing silently.
 */
package com.tordaren.hopperbagexhibit

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class DeviceRegistry(context: Context) {
    private val prefs = context.getSharedPreferences("exhibit_devices", Context.MODE_PRIVATE)

    fun load(): List<RegisteredDevice> {
        val array = JSONArray(prefs.getString("devices", "[]") ?: "[]")
        // The linked map is keyed by normalized address. It keeps first-seen order, while a later
        // duplicate overwrites the earlier name.
        val result = linkedMapOf<String, RegisteredDevice>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // Entries with a malformed address are skipped. An entry with no address key makes
            // getString throw.
            val address = BleParser.normalizeMacAddress(item.getString("address")) ?: continue
            // A blank name falls back to the prefix plus the last four address characters, so
            // "AABBCCDDEEFF" becomes "HPBEEFF".
            val name = item.optString("name").trim().ifEmpty { ExhibitConfig.DEVICE_PREFIX + address.takeLast(4) }
            result[address] = RegisteredDevice(address, name)
        }
        return result.values.toList()
    }

    fun save(devices: List<RegisteredDevice>) {
        val array = JSONArray()
        // distinctBy keeps the first entry for each address.
        devices.distinctBy { it.address }.forEach {
            array.put(JSONObject().put("address", it.address).put("name", it.name))
        }
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs.edit().putString("devices", array.toString()).commit()) { "등록 기기 목록을 휴대폰에 저장하지 못했습니다." }
    }

    /**
     * Defaults to false when the flag was never saved.
     */
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) { check(prefs.edit().putBoolean("enabled", value).commit()) { "수집 서비스 실행 설정을 저장하지 못했습니다." } }
}
