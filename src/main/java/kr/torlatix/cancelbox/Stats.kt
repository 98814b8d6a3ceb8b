/*
 * Builds a Stats summary from a JSON array of items in one pass. It counts each item by state, by
 * typeName, by normalized pumpNo, and by day over the last seven Seoul-time days. gotAt values are
 * parsed as UTC timestamps and then read as Seoul dates; each item whose gotAt fails to parse adds
 * to unreadable instead. Both rankings sort by count descending, then by key ascending. The hot
 * set holds each pump with at least hotMin dated items in the last 14 days.
 */
package kr.torlatix.cancelbox

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray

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

/**
 * items JSONArray 로부터 통계를 만든다.
 * - "N번" → "N" 로 정규화
 * - 최근 2주 안에 hotMin(기본 3)건 이상이면 핫 펌프
 */
fun buildStats(items: JSONArray, hotMin: Int = 3): Stats {
    val total = items.length()
    var n = 0; var w = 0; var d = 0
    val typeCounts = HashMap<String, Int>()
    val pumpCounts = HashMap<String, Int>()
    val dayCounts = HashMap<String, Int>()
    val recentPumpCounts = HashMap<String, Int>()

    // 일자 키 7개 (MM-DD)
    val nowMs = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).timeInMillis
    val dayKeys = ArrayList<String>()
    /**
     * Keys run oldest first: i=6 gives six days before now and i=0 gives today, so byDay stays in
     * calendar order and the seeded zeros keep empty days visible.
     */
    for (i in 6 downTo 0) {
        val c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"))
        c.timeInMillis = nowMs - i * 86400000L
        val k = String.format(
            Locale.US, "%02d-%02d",
            c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)
        )
        dayKeys.add(k); dayCounts[k] = 0
    }
    /**
     * The cutoff is 14 days of milliseconds before now, compared against exact timestamps rather
     * than calendar dates.
     */
    val recentCutoffMs = nowMs - 14L * 24 * 3600 * 1000

    var parseErrors = 0
    /**
     * The pattern needs milliseconds and a literal Z, so strings without a fraction or with
     * another offset throw and land in parseErrors.
     */
    val isoFmt: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    for (i in 0 until items.length()) {
        val item = items.getJSONObject(i)
        when (item.optString("state", "")) {
            "new" -> n++
            "working" -> w++
            "done" -> d++
        }
        val tn = item.optString("typeName", "")
        if (tn.isNotEmpty()) typeCounts[tn] = (typeCounts[tn] ?: 0) + 1
        val pumpRaw = item.optString("pumpNo", "")
        // Example: " 3번 " trims to "3번", loses the suffix, and trims again to "3".
        val pump = pumpRaw.trim().removeSuffix("번").trim()
        if (pump.isNotEmpty()) pumpCounts[pump] = (pumpCounts[pump] ?: 0) + 1

        val gotAt = item.optString("gotAt", "")
        if (gotAt.isNotEmpty()) {
            try {
                val ms = isoFmt.parse(gotAt).time
                val c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"))
                c.timeInMillis = ms
                val k = String.format(
                    Locale.US, "%02d-%02d",
                    c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)
                )
                // Only dates among the seven seeded keys are counted.
                if (dayCounts.containsKey(k)) dayCounts[k] = dayCounts[k]!! + 1
                // Items without a pump never enter the recent tally, so they cannot become hot.
                if (c.timeInMillis >= recentCutoffMs && pump.isNotEmpty()) {
                    recentPumpCounts[pump] = (recentPumpCounts[pump] ?: 0) + 1
                }
            } catch (_: Exception) {
                parseErrors++
            }
        }
    }

    val typeRanked = typeCounts.entries
        .map { Tally(it.key, it.value) }
        .sortedWith(compareByDescending<Tally> { it.count }.thenBy { it.key })

    val pumpRanked = pumpCounts.entries
        .map { Tally(it.key, it.value) }
        .sortedWith(compareByDescending<Tally> { it.count }.thenBy { it.key })

    val byDay = dayKeys.map { Tally(it, dayCounts[it] ?: 0) }

    val hot = recentPumpCounts.entries
        .filter { it.value >= hotMin }
        .map { it.key }
        .toSet()

    return Stats(
        total,
        n, w, d,
        typeRanked, pumpRanked, byDay,
        hot, parseErrors
    )
}
