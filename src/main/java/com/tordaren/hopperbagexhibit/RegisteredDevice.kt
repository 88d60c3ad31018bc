/*
 * A device known by its address, with a display name.
 */
package com.tordaren.hopperbagexhibit

data class RegisteredDevice(
    val address: String,
    val name: String
)
