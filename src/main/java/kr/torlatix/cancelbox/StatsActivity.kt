/*
 * Loads the current shop's reports and shows the counts from buildStats as plain text lines.
 * onCreate builds a ScrollView holding one vertical LinearLayout and adds the title, then load()
 * fetches the list on the IO dispatcher and renders on the main thread. Every line and section
 * header is appended to that same layout in call order, so results always appear under the title.
 * A failed request adds one red line instead.
 */
package kr.torlatix.cancelbox

import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 통계. 지금 가게의 접수를 불러와 buildStats 로 센 값을 항목별로 보여 준다.
 */
class StatsActivity : AppCompatActivity() {

    /**
     * Every line() call appends here, so it must be assigned before the title line in onCreate.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(20), dp(20), dp(20)) }
        val root = ScrollView(this).apply { addView(box) }
        setContentView(root)
        padForSystemBars(this, root)
        line(getString(R.string.stats_title), 22f, R.color.ink, bold = true)
        load()
    }

    /**
     * Api.Fail with code 401 gets the key message; any other exception, including timeouts, gets
     * the internet message.
     */
    private fun load() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val items = withContext(Dispatchers.IO) { Api.list(this@StatsActivity) }
                render(buildStats(items))
            } catch (e: Exception) {
                // 목록 화면과 같은 안내: 401 은 열쇠, 나머지는 인터넷.
                line(if ((e as? Api.Fail)?.code == 401) "연결 열쇠가 맞지 않습니다. 설정에서 다시 넣어 주세요."
                     else "가져오지 못했습니다. 인터넷을 확인해 주세요.", 16f, R.color.err)
            }
        }
    }

    private fun render(s: Stats) {
        // With no reports, one muted line replaces all sections.
        if (s.total == 0) { line(getString(R.string.stats_empty), 16f, R.color.muted); return }
        // Five summary rows in fixed order, each as label, two spaces, then the count, e.g. "label
        // 3건".
        for ((label, n) in listOf(R.string.stats_total to s.total, R.string.stats_unseen to s.unseen,
                R.string.stats_working to s.working, R.string.stats_done to s.done, R.string.stats_unreadable to s.unreadable))
            line("${getString(label)}  ${n}건")
        head(R.string.stats_bytype)
        s.byType.forEach { line("${it.key}  ${it.count}건") }
        head(R.string.stats_byunit)
        // 펌프 번호는 목록 화면처럼 "N번 단위"로, 최근 2주에 몰린 곳은 표시를 붙인다.
        s.byUnit.forEach {
            // A unit key listed in hotUnits gets a fire mark and the error colour; the unit word
            // after the number comes from Prefs.unit.
            val hot = if (it.key in s.hotUnits) "  🔥 ${getString(R.string.stats_hot)}" else ""
            line("${it.key}번 ${Prefs.unit(this)}  ${it.count}건$hot", color = if (hot.isEmpty()) R.color.ink else R.color.err)
        }
        head(R.string.stats_byday)
        s.byDay.forEach { line("${it.key}  ${it.count}건") }
    }

    private fun head(res: Int) = line(getString(res), 18f, R.color.teal, bold = true)

    private fun line(s: String, size: Float = 16f, color: Int = R.color.ink, bold: Boolean = false) {
        box.addView(TextView(this).apply {
            text = s; textSize = size; setTextColor(ContextCompat.getColor(this@StatsActivity, color))
            // Bold lines are headers and get 14dp above and 4dp below to separate sections.
            if (bold) { setTypeface(typeface, Typeface.BOLD); setPadding(0, dp(14), 0, dp(4)) }
        })
    }

    /**
     * Truncates, e.g. 20 at density 2.75 gives 55 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
