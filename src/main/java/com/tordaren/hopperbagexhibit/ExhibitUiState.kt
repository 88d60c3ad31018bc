/*
 * Keeps one shared ExhibitSnapshot in Compose state, so readers recompose whenever it is replaced;
 * all changes go through update.
 */
package com.tordaren.hopperbagexhibit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ExhibitUiState {
    var value by mutableStateOf(ExhibitSnapshot())
        private set

    fun update(transform: (ExhibitSnapshot) -> ExhibitSnapshot) {
        value = transform(value)
    }

    fun log(message: String) {
        val now = System.currentTimeMillis()
        update { state ->
            val kept = state.logs.filter { now - it.time < 3 * 60 * 60 * 1000L }
            state.copy(logs = (kept + ExhibitLog(now, message)).takeLast(2000))
        }
    }
}
