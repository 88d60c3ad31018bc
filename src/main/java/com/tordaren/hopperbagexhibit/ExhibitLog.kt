/*
 * One log entry: a message with a numeric time value.
 */
package com.tordaren.hopperbagexhibit

data class ExhibitLog(val time: Long, val message: String)
