package kr.torlatix.cancelbox

/** 항목별 수량 집계 한 줄. */
data class Tally(val key: String, val count: Int)
