package kr.torlatix.cancelbox

// 매장 요약 통계.

data class Stats(
  val total: Int,         // 전체 건수
  val unseen: Int,        // 안읽음
  val working: Int,       // 처리 중
  val done: Int,          // 완료
  val byType: List<Tally>,   // 유형별
  val byUnit: List<Tally>,   // 업체별
  val byDay: List<Tally>,    // 요일별
  val hotUnits: Set<String>, // 황금시간대 업체
  val unreadable: Int = 0    // 판독 실패 건
)
