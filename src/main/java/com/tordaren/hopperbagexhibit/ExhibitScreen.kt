/*
 * Renders one scrolling Compose screen for a BLE collection service from an ExhibitSnapshot, and
 * turns taps into callbacks rather than changing service data itself. ExhibitScreen builds a
 * LazyColumn of fixed items (header, search, optional error, status, latest reading, interval
 * buttons), then three collapsible lists (registered devices, discovered devices and received
 * measurements) and a log list, each shown or hidden by a local expand flag. Service actions go
 * out through onCommand as an ExhibitService action constant plus an optional address, while
 * interval picks go through onInterval and error dismissal through onDismissError. Private helpers
 * draw the section toggles, the one-line monitor row and the measurement grid, and two formatters
 * turn epoch milliseconds into time text. Removal takes two steps: a row button only records the
 * target, and the dialog at the end sends ACTION_REMOVE once the user confirms.
 */
package com.tordaren.hopperbagexhibit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Everything shown comes from state, version and time. onInteraction runs before dismissing the
 * error, when a remove button is tapped and on every dialog button, but not for search, start,
 * retry, add, interval or section toggles.
 */
@Composable
fun ExhibitScreen(
    state: ExhibitSnapshot,
    version: String,
    time: String,
    onCommand: (String, String?) -> Unit,
    onInterval: (Int) -> Unit,
    onDismissError: () -> Unit,
    onInteraction: () -> Unit,
) {
    // The expand flags use rememberSaveable, so they survive activity recreation. removeTarget
    // below uses plain remember, so an open remove dialog is dropped on recreation.
    var searchExpanded by rememberSaveable { mutableStateOf(true) }
    var registeredExpanded by rememberSaveable { mutableStateOf(true) }
    var receivedExpanded by rememberSaveable { mutableStateOf(true) }
    // Logs start collapsed, while the other three sections start expanded.
    var logsExpanded by rememberSaveable { mutableStateOf(false) }
    var removeTarget by remember { mutableStateOf<RegisteredDevice?>(null) }
    // Counts devices whose phase reports connected. The value appears only in the status line, and
    // only while the service is running.
    val connected = state.devices.count { it.phase.connected }
    // Set of registered addresses, checked per discovered row so a device that is already
    // registered shows a disabled button instead of offering a second add.
    val registeredAddresses = state.devices.map { it.device.address }.toSet()

    Scaffold { padding ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each item has a fixed string key, so the LazyColumn keeps scroll position and item
            // state when optional items such as "error" appear or disappear.
            item("header") {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Exhibit", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "v$version",
                        Modifier.weight(1f),
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(time, style = MaterialTheme.typography.titleMedium)
                }
            }
            // One button covers both directions. While scanning it sends the stop action,
            // otherwise the search action, and either way it forces the discovered list open so
            // results are visible.
            item("search") {
                Button(
                    onClick = {
                        searchExpanded = true
                        onCommand(
                            if (state.scanning) ExhibitService.ACTION_STOP_SEARCH else ExhibitService.ACTION_SEARCH,
                            null,
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                ) { Text(if (state.scanning) "기기 검색 중지" else "기기 검색") }
                Text(
                    "등록 기기는 자동 연결 유지 · 연결마다 CALI 전송",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "전송 주기는 아래 버튼에서 변경할 수 있습니다. (기본 CALI)",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The error card exists only while state.error is non-null. Its close button only
            // reports through callbacks, so the card goes away only when a later snapshot carries
            // a null error.
            state.error?.let { message ->
                item("error") {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text(
                                message,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            TextButton(onClick = { onInteraction(); onDismissError() }) { Text("닫기") }
                        }
                    }
                }
            }
            item("status") {
                Card(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        // While running, this shows connected over registered; for example, 2 of 3
                        // registered devices connected gives "연결 2 / 등록 3". When not running, a
                        // fixed stopped label appears instead.
                        Text(
                            if (state.running) "연결 $connected / 등록 ${state.devices.size}" else "수집 서비스 중지",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(state.searchMessage, style = MaterialTheme.typography.bodySmall)
                        Text(state.serverMessage, style = MaterialTheme.typography.bodyMedium)
                        // The start button is offered only when the service reports it is not
                        // running.
                        if (!state.running) OutlinedButton(onClick = { onCommand(ExhibitService.ACTION_START, null) }) { Text("수집 시작") }
                        // The retry control appears only when pendingCount is positive. It is
                        // disabled while uploading, so a second retry cannot be sent during an
                        // upload, and its label switches; for example, 5 pending while uploading
                        // shows the in-progress text followed by "(5)".
                        if (state.pendingCount > 0L) {
                            TextButton(
                                onClick = { onCommand(ExhibitService.ACTION_RETRY, null) },
                                enabled = !state.uploading,
                            ) {
                                Text((if (state.uploading) "대기 데이터 전송 중… (" else "대기 데이터 재전송 (") + "${state.pendingCount})")
                            }
                        }
                    }
                }
            }
            // Shows phoneId, the latest device name or "-", the fixed START_COMMAND rather than
            // the selected interval command, and the last receive time, or "--:--:--" when nothing
            // has arrived.
            item("latest") {
                MonitorRow(
                    state.phoneId,
                    state.latest?.deviceName ?: "-",
                    ExhibitConfig.START_COMMAND,
                    timeText(state.latest?.receivedAtMillis),
                )
                // When there is no latest reading, the data is null and every field prints "-".
                MeasurementValues(state.latest?.data)
            }
            item("interval_controls") {
                Text("측정 전송 주기", style = MaterialTheme.typography.titleSmall)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One equal-weight button is drawn per entry in INTERVAL_SECONDS, filled for
                    // the selected value and outlined for the rest. Both kinds call onInterval
                    // with their value, including a tap on the value already selected. Zero
                    // horizontal padding and softWrap false keep each label on one line inside its
                    // narrow share of the row.
                    ExhibitConfig.INTERVAL_SECONDS.forEach { seconds ->
                        if (state.intervalSeconds == seconds) {
                            Button(
                                onClick = { onInterval(seconds) },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 44.dp),
                                contentPadding = PaddingValues(horizontal = 0.dp),
                            ) {
                                Text(
                                    "${seconds}초",
                                    style = MaterialTheme.typography.labelSmall,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                        } else {
                            OutlinedButton(
                                onClick = { onInterval(seconds) },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 44.dp),
                                contentPadding = PaddingValues(horizontal = 0.dp),
                            ) {
                                Text(
                                    "${seconds}초",
                                    style = MaterialTheme.typography.labelSmall,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
                // A null interval shows the default text. Otherwise the label shows the chosen
                // seconds next to the command string built by ExhibitConfig.intervalCommand.
                val txLabel = when (state.intervalSeconds) {
                    null -> "기본값: CALI (펌웨어 주기)"
                    else -> "선택: ${state.intervalSeconds}초 · ${ExhibitConfig.intervalCommand(state.intervalSeconds)}"
                }
                Text(txLabel, style = MaterialTheme.typography.bodySmall)
            }
            // Each toggle is its own item, so it stays visible when its section is collapsed. The
            // count always shows the full list size.
            item("registered_toggle") {
                SectionButton(
                    "등록 / 연결 기기",
                    state.devices.size,
                    registeredExpanded,
                    Color(0xFF00796B),
                ) { registeredExpanded = !registeredExpanded }
            }
            if (registeredExpanded) {
                // The placeholder appears only when the section is expanded and the list is empty.
                if (state.devices.isEmpty()) item("registered_empty") {
                    Text("등록된 기기가 없습니다.", style = MaterialTheme.typography.bodySmall)
                }
                // The "registered:" prefix keeps these keys distinct from the "found:" keys. A
                // device that is both registered and discovered has the same address in both
                // lists, and LazyColumn keys must be unique across the whole column.
                items(state.devices.size, key = { "registered:${state.devices[it].device.address}" }) { i ->
                    val device = state.devices[i]
                    Card(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("•", Modifier.width(26.dp))
                            Column(Modifier.weight(1f)) {
                                Text(device.device.name, style = MaterialTheme.typography.titleSmall)
                                Text(
                                    BleParser.colonAddress(device.device.address).orEmpty(),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // The detail is appended after " · " only when it differs from the
                                // phase label. For example, label "A" with detail "A" shows "A",
                                // while detail "B" shows "A · B".
                                Text(
                                    device.phase.label + device.detail.takeIf { it != device.phase.label }?.let { " · $it" }.orEmpty(),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // The tap only stores the device in removeTarget. The dialog at the
                            // end of ExhibitScreen performs the actual removal request.
                            OutlinedButton(
                                onClick = {
                                    onInteraction()
                                    removeTarget = device.device
                                },
                                modifier = Modifier.heightIn(min = 44.dp),
                            ) { Text("삭제") }
                        }
                    }
                }
            }
            item("scan_toggle") {
                SectionButton("검색 장치 목록", state.discovered.size, searchExpanded, Color(0xFF1565C0)) {
                    searchExpanded = !searchExpanded
                }
            }
            if (searchExpanded) {
                // The empty text depends on scanning: it shows a searching message while a scan
                // runs and a hint to wake sleeping devices otherwise.
                if (state.discovered.isEmpty()) item("scan_empty") {
                    Text(
                        if (state.scanning) "주변 HPB 기기를 검색하고 있습니다." else "검색된 HPB 기기가 없습니다. 절전 중인 기기는 버튼 등으로 깨운 뒤 검색하세요.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Sorting is strongest signal first.
                val items = state.discovered.sortedByDescending { it.rssi }
                // Keys use the "found:" prefix and the device address, so a row keeps its identity
                // when an RSSI change moves it to a new position after re-sorting.
                items(items.size, key = { "found:${items[it].address}" }) { i ->
                    val device = items[i]
                    // Registered devices stay in the discovered list, but their button is disabled
                    // and labelled as already registered.
                    val registered = device.address in registeredAddresses
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(device.rssi.toString(), Modifier.width(42.dp))
                            Column(Modifier.weight(1f)) {
                                Text(device.name, style = MaterialTheme.typography.titleSmall)
                                Text(BleParser.colonAddress(device.address).orEmpty(), style = MaterialTheme.typography.bodySmall)
                            }
                            // The address travels as the second onCommand argument, so the service
                            // knows which device to add.
                            Button(
                                onClick = { onCommand(ExhibitService.ACTION_ADD, device.address) },
                                enabled = !registered,
                                modifier = Modifier.heightIn(min = 44.dp),
                            ) { Text(if (registered) "등록됨" else "등록") }
                        }
                    }
                }
            }
            item("transmit_toggle") {
                SectionButton("전송 측정기 목록", state.received.size, receivedExpanded, Color(0xFF00796B)) {
                    receivedExpanded = !receivedExpanded
                }
            }
            if (receivedExpanded) {
                if (state.received.isEmpty()) item("transmit_empty") {
                    Text("실시간 Notify 데이터가 없습니다.", style = MaterialTheme.typography.bodySmall)
                }
                // Received values are sorted by device name, then bleNumber, so the order does not
                // depend on the map's iteration order. Keys use bleNumber, which the sort also
                // uses to break ties.
                val items = state.received.values.sortedWith(compareBy({ it.deviceName }, { it.data.bleNumber }))
                items(items.size, key = { "received:${items[it].data.bleNumber}" }) { i ->
                    val device = items[i]
                    // Staleness is computed against the wall clock only when this item recomposes,
                    // and nothing in this function schedules that. A reading received at 10_000 ms
                    // turns stale once now exceeds 10_000 + TIMEOUT_MS; it then shows a gray dot
                    // instead of a green one.
                    val stale = System.currentTimeMillis() - device.receivedAtMillis > ExhibitConfig.TIMEOUT_MS
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    if (stale) "•" else "●",
                                    Modifier.width(26.dp),
                                    color = if (stale) Color.Gray else Color(0xFF008000),
                                )
                                Column(Modifier.weight(1f)) {
                                    Text(device.deviceName, style = MaterialTheme.typography.titleSmall)
                                    // The bleNumber is formatted as a colon address next to a
                                    // month/day timestamp, unlike the time-only text in the latest
                                    // row.
                                    Text(
                                        "${BleParser.colonAddress(device.data.bleNumber)} · ${dateTimeText(device.receivedAtMillis)}",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            MeasurementValues(device.data)
                        }
                    }
                }
            }
            item("logs_toggle") {
                SectionButton("동작 로그", state.logs.size, logsExpanded, Color(0xFF455A64)) {
                    logsExpanded = !logsExpanded
                }
            }
            if (logsExpanded) {
                // asReversed returns a reversed view without copying, so the last entry in
                // state.logs is drawn first.
                val logs = state.logs.asReversed()
                // These items have no key, so Compose tracks them by position only.
                items(logs.size) { i ->
                    Text(
                        "${timeText(logs[i].time)} ${logs[i].message}",
                        Modifier.padding(vertical = 6.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The spacer keeps the last real item clear of the bottom edge when the list is
            // scrolled to the end.
            item("footer") {
                Spacer(Modifier.height(20.dp))
            }
        }
    }
    // The dialog sits outside the Scaffold and shows whenever removeTarget is set. Outside tap,
    // cancel and confirm all clear it, and only confirm sends ACTION_REMOVE with the device
    // address before clearing.
    removeTarget?.let { device ->
        AlertDialog(
            onDismissRequest = { onInteraction(); removeTarget = null },
            title = { Text("기기를 삭제하시겠습니까?") },
            text = {
                Text(
                    "${device.name}\n${BleParser.colonAddress(device.address)}\n\n연결을 해제하고 자동 재연결 대상에서 삭제합니다.\n이미 수신한 서버 전송 대기 데이터는 삭제하지 않습니다.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    onInteraction()
                    onCommand(ExhibitService.ACTION_REMOVE, device.address)
                    removeTarget = null
                }) { Text("삭제") }
            },
            dismissButton = {
                TextButton(onClick = { onInteraction(); removeTarget = null }) { Text("취소") }
            },
        )
    }
}

/**
 * Draws a full-width toggle in the given container color with white text. The label is followed by
 * a hide or show word that depends on expanded, then the count; for example, expanded with 3 items
 * gives "label 숨기기 (3)".
 */
@Composable
private fun SectionButton(
    label: String,
    count: Int,
    expanded: Boolean,
    color: Color,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
    ) { Text("$label ${if (expanded) "숨기기" else "보기"} ($count)") }
}

/**
 * Lays out four single-line cells whose weights add up to exactly 1.0 (0.17 + 0.31 + 0.20 + 0.32).
 * The command is centered and the time is end-aligned, and each cell passes a content description
 * that prefixes its field name, so accessibility services read a name with the value.
 */
@Composable
private fun MonitorRow(collectorId: String, deviceId: String, command: String, receivedTime: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MonitorValue(
            collectorId,
            "수집기 ID $collectorId",
            Modifier
                .weight(0.17f)
                .padding(end = 4.dp),
        )
        MonitorValue(
            deviceId,
            "기기 ID $deviceId",
            Modifier
                .weight(0.31f)
                .padding(end = 4.dp),
        )
        MonitorValue(
            command,
            "전송 명령 $command",
            Modifier
                .weight(0.20f)
                .padding(end = 4.dp),
            TextAlign.Center,
        )
        MonitorValue(
            receivedTime,
            "수신시간 $receivedTime",
            Modifier.weight(0.32f),
            TextAlign.End,
        )
    }
}

/**
 * Clips the value to one line with an ellipsis. The contentDescription set in semantics replaces
 * the visible value as the text announced by accessibility services, which is why callers pass a
 * description that already includes the value.
 */
@Composable
private fun MonitorValue(
    value: String,
    description: String,
    modifier: Modifier,
    align: TextAlign = TextAlign.Start,
) {
    Text(
        value,
        modifier = modifier.semantics { contentDescription = description },
        style = MaterialTheme.typography.bodyMedium,
        softWrap = false,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        textAlign = align,
    )
}

/**
 * Shows four labelled fields in two rows of two. When data is null, or a field is null, that field
 * prints "-".
 */
@Composable
private fun MeasurementValues(data: MeasurementData?) {
    Column(Modifier.fillMaxWidth()) {
        MeasurementPair(
            "btnKey ${data?.btnKey ?: "-"}",
            "btnLong ${data?.btnLong ?: "-"}",
        )
        MeasurementPair(
            "sleepTimer ${data?.sleepTimer ?: "-"}",
            "HX711 ${data?.hx711 ?: "-"}",
        )
    }
}

/**
 * Splits the row into two equal-weight halves, with the left half's end padding acting as the gap
 * between them.
 */
@Composable
private fun MeasurementPair(left: String, right: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            left,
            Modifier
                .weight(1f)
                .padding(end = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(right, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Public helper: null gives "--:--:--". It builds a new SimpleDateFormat per call and formats in
 * the device's default time zone; for example, 0L in a UTC+9 zone gives "09:00:00".
 */
fun timeText(millis: Long?) = millis?.let {
    SimpleDateFormat("HH:mm:ss", Locale.KOREA).format(Date(it))
} ?: "--:--:--"

/**
 * Adds month and day to the time; null gives "-". Its only caller here passes a non-null receive
 * time.
 */
private fun dateTimeText(millis: Long?): String = millis?.let {
    SimpleDateFormat("MM/dd HH:mm:ss", Locale.KOREA).format(Date(it))
} ?: "-"
