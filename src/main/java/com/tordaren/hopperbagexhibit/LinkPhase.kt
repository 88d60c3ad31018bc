/*
 * Connection stages, each with a display label and a flag for whether the link counts as
 * connected; only WAITING is not.
 */
package com.tordaren.hopperbagexhibit

enum class LinkPhase(val label: String, val connected: Boolean) {
    WAITING("광고 / 재연결 대기", false),
    DISCOVERING("연결됨 · 서비스 확인", true),
    ENABLING("연결됨 · Notify 설정", true),
    SETTLING("연결됨 · CALI 준비", true),
    WRITING("연결됨 · CALI 전송 중", true),
    READY("연결 유지 · CALI 전송 완료", true)
}
