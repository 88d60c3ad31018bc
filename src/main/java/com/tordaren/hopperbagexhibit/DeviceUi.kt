/*
 * Pairs a registered device with its link phase and status text, starting as waiting.
 */
package com.tordaren.hopperbagexhibit

data class DeviceUi(
    val device: RegisteredDevice,
    val phase: LinkPhase = LinkPhase.WAITING,
    val detail: String = LinkPhase.WAITING.label
)
