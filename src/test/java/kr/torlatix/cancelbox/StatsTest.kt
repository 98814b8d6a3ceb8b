/*
 * Feeds buildStats hand-made JSON items and checks its tallies against worked examples of the
 * rules named below.
 */
package kr.torlatix.cancelbox

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** buildStats 의 규칙: 펌프 번호 정규화, 날짜 읽기 실패, 서울 기준 7일 창, 최근 2주 핫 기준. */
class StatsTest {
    /**
     * A null date leaves gotAt absent, which is a different case from the blank date also passed
     * in.
     */
    private fun items(vararg o: Pair<String, String?>) = JSONArray(o.map { (pump, at) ->
        JSONObject().put("pumpNo", pump).apply { if (at != null) put("gotAt", at) } })

    @Test fun `펌프 번호는 번과 공백을 떼어 세고, 읽을 수 없는 날짜만 실패로 센다`() {
        // Worked example: ' 7번 ' and '7' both become 7, which gives 2. '번' and ' ' reduce to blank
        // and are not tallied. The blank date counts as unreadable, the missing one does not, and
        // all 4 items count toward the total.
        val s = buildStats(items(" 7번 " to null, "7" to "2024-05-01T10:00:00Z", "번" to "", " " to AppTest.daysAgo(0)))
        assertEquals(listOf(Tally("7", 2)), s.byUnit)
        assertEquals(1, s.unreadable)
        assertEquals(4, s.total)
    }

    @Test fun `날짜는 서울의 최근 7일만 오래된 날부터, 핫은 2주 안 3건부터`() {
        val s = buildStats(items("1" to AppTest.daysAgo(7), "1" to AppTest.daysAgo(6), "1" to AppTest.daysAgo(13),
            "2" to AppTest.daysAgo(0), "2" to AppTest.daysAgo(1), "2" to AppTest.daysAgo(15)))
        val seoul = SimpleDateFormat("MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Seoul") }
        // Labels are today and the six days before it, in Seoul time and oldest first. The items
        // from 7, 13 and 15 days ago add nothing to these days.
        val days = (6 downTo 0).map { seoul.format(Date(System.currentTimeMillis() - it * 86_400_000L)) }
        assertEquals(days.zip(listOf(1, 0, 0, 0, 0, 1, 1)).map { Tally(it.first, it.second) }, s.byDay)
        // Unit 1 has items from 6, 7 and 13 days ago inside two weeks, which makes three. Unit 2
        // has only two, because 15 days is outside the window.
        assertEquals(setOf("1"), s.hotUnits)
    }
}
