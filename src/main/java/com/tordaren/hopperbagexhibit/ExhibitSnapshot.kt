/*
 * Holds the whole exhibit screen state: run status, device search, received measurements, uploads,
 * server status and logs. Every field has a default, so an empty snapshot can be built.
 */
package com.tordaren.hopperbagexhibit

/**
 * Being a data class, changes are made with copy, as ExhibitUiState.update and log do.
 */
data class ExhibitSnapshot(
    val running: Boolean = false,
    val intervalSeconds: Int? = null,
    val phoneId: String = "-",
    val scanning: Boolean = false,
    val searchMessage: String = "기기 검색 후 연결할 HPB 기기를 선택하세요.",
    val devices: List<DeviceUi> = emptyList(),
    val discovered: List<DiscoveredDevice> = emptyList(),
    val latest: ReceivedMeasurement? = null,
    val received: Map<String, ReceivedMeasurement> = emptyMap(),
    val uploads: Map<String, UploadUi> = emptyMap(),
    val pendingCount: Long = 0,
    val uploading: Boolean = false,
    val serverMessage: String = "수신 대기",
    val error: String? = null,
    val logs: List<ExhibitLog> = emptyList()
)
