/*
 * Holds a scanned device's address, name and rssi signal strength.
 */
package com.tordaren.hopperbagexhibit

data class DiscoveredDevice(val address: String, val name: String, val rssi: Int)
