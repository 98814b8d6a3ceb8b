/*
 * Shows the current shop's reports as cards, with today's and new counts, the busiest pump and
 * three filter chips, plus an update banner when the server reports a newer build. load fetches
 * the list on the IO dispatcher and stores it in cache on the main thread; render rebuilds every
 * card from that list, so a chip tap refilters cache without another fetch. While the screen is
 * resumed, tick reloads quietly every 30 seconds; onPause removes it. Switching or removing a shop
 * clears cache, restarts StreamService and reloads, and load drops any reply whose Prefs key
 * changed while it was in flight.
 */
package kr.torlatix.cancelbox

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kr.torlatix.cancelbox.databinding.ActivityListBinding
import kr.torlatix.cancelbox.databinding.ItemReportBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 접수 목록. 책임: 보기 / 거르기 / 새 접수를 알리기.
 *   - 화면이 보이는 동안 30초마다 조용히 다시 불러온다.
 *   - 급한 건, 새 접수만 골라 볼 수 있다.
 */
class ListActivity : AppCompatActivity() {

    private lateinit var ui: ActivityListBinding
    private val beat = Handler(Looper.getMainLooper())
    /**
     * Read by buildChips for the highlighted chip and by render for which cards to show; only a
     * chip tap changes it.
     */
    private var filter = "all"             // all | urgent | new
    /**
     * Last successful list, kept so that chip taps can re-render without the network; it is
     * replaced with an empty array on a shop change so that the old shop's cards disappear at
     * once.
     */
    private var cache = JSONArray()

    /**
     * The first run comes from beat.post in onResume, so every resume loads immediately; each run
     * then reposts itself until onPause removes the callback.
     */
    private val tick = object : Runnable {
        override fun run() { load(quiet = true); beat.postDelayed(this, 30_000L) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ActivityListBinding.inflate(layoutInflater)
        setContentView(ui.root)
        padForSystemBars(this, ui.root)
        Notify.ensureChannels(this)

        // 알림 권한(13+) — 새 접수를 알리려면 필요하다. 거부돼도 앱은 쓸 수 있다(목록은 됨).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)

        // The settings tab and the menu button both open SetupActivity.
        ui.tabStats.setOnClickListener { startActivity(Intent(this, StatsActivity::class.java)) }
        ui.tabRefresh.setOnClickListener { load(quiet = false) }
        ui.tabSettings.setOnClickListener { startActivity(Intent(this, SetupActivity::class.java)) }
        ui.menu.setOnClickListener { startActivity(Intent(this, SetupActivity::class.java)) }
        ui.tabHome.setOnClickListener { ui.scroll.smoothScrollTo(0, 0) }

        ui.updGo.setOnClickListener { Update.openUpdate(this) }

        buildChips()
        checkUpdate()
    }

    /** 새 버전이 있으면 띠를 보인다. 못 닿으면 말없이 넘어간다(목록을 막지 않는다). */
    private fun checkUpdate() {
        val mine = Update.installed(this)
        // A non-positive installed code skips the check entirely.
        if (mine <= 0) return
        CoroutineScope(Dispatchers.Main).launch {
            val up = withContext(Dispatchers.IO) {
                // Any failure becomes null, and the elvis return ends the check without showing
                // anything.
                runCatching { Update.latest(Prefs.server(this@ListActivity)) }.getOrNull()
            } ?: return@launch
            // The activity may have closed during the network call; the banner needs a strictly
            // higher code, e.g. mine 12 with up.code 12 shows nothing and 13 shows it.
            if (isFinishing || isDestroyed || up.code <= mine) return@launch
            ui.updBody.text = getString(R.string.upd_body, up.name, myName())
            ui.updBox.visibility = View.VISIBLE
        }
    }

    private fun myName(): String = try {
        // Falls back to the numeric installed code as text when versionName is null or the lookup
        // throws.
        packageManager.getPackageInfo(packageName, 0).versionName ?: Update.installed(this).toString()
    } catch (e: Exception) { Update.installed(this).toString() }

    override fun onResume() {
        super.onResume()
        // The return keeps polling, the stream and tick from starting with no shop; onResume runs
        // again when the user comes back from setup.
        if (Shops.all(this).isEmpty()) {           // 아무 가게도 등록 안 됨 → 설정으로
            startActivity(Intent(this, SetupActivity::class.java)); return
        }
        PollJob.schedule(this)
        StreamService.start(this)           // 새 접수를 받는 실시간 연결
        showShopName()
        beat.post(tick)
        askBatteryOnce()
    }

    /** 배터리 제한에 걸려 있으면 "제한 없음"으로 바꿔 달라고 한 번만 묻는다. */
    private fun askBatteryOnce() {
        // The asked flag is saved before the dialog is shown, so it appears at most once even if
        // dismissed with back.
        if (Prefs.batteryAsked(this) || !Battery.isRestricted(this)) return
        Prefs.markBatteryAsked(this)
        AlertDialog.Builder(this)
            .setTitle("접수 알림이 끊길 수 있습니다")
            .setMessage(
                "폰이 배터리를 아끼려고 이 앱을 재우면, 접수가 와도 알림이 안 옵니다.\n" +
                "설정에서 이 앱만 「제한 없음」으로 바꿔 주세요.")
            .setPositiveButton("설정 열기") { _, _ -> Battery.openSettings(this) }
            .setNegativeButton("나중에", null)
            .show()
    }

    override fun onPause() { super.onPause(); beat.removeCallbacks(tick) }

    /** 상단에 지금 보는 가게 이름. 둘 이상이면 눌러서 고를 수 있다. */
    private fun showShopName() {
        val cur = Shops.current(this)
        // A missing current shop or a blank name falls back to the app name.
        val name = cur?.name?.takeIf { it.isNotBlank() } ?: getString(R.string.app_name)
        val multi = Shops.isMulti(this)
        ui.station.text = if (multi) "$name  ▾" else name
        // With one shop the listener is removed and the label cannot be tapped.
        ui.station.setOnClickListener(if (multi) View.OnClickListener { pickShop() } else null)
        ui.station.isClickable = multi
    }

    private fun pickShop() {
        val all = Shops.all(this)
        val cur = Shops.current(this)?.key
        // The filled dot marks the current shop, and a blank name falls back to its shop field.
        val labels = all.map { (if (it.key == cur) "● " else "○ ") + it.name.ifBlank { it.shop } }
        // 가게 목록 뒤에 추가/빼기 두 줄이 붙는다.
        val items = (labels + listOf("＋ 가게 추가", "－ 지금 가게 빼기")).toTypedArray()
        AlertDialog.Builder(this).setTitle("가게 고르기")
            .setItems(items) { _, i ->
                when (i) {
                    // Indices past the shop rows are the two extra rows, e.g. with 2 shops, 0 and
                    // 1 select shops, 2 adds and 3 removes.
                    all.size -> startActivity(Intent(this, SetupActivity::class.java))
                    all.size + 1 -> confirmRemove(cur)
                    else -> {
                        Shops.select(this, all[i].key)
                        // Clearing before the fetch keeps the previous shop's cards off screen
                        // while the new list loads.
                        cache = JSONArray(); render(cache)
                        showShopName()
                        StreamService.start(this)          // 새 가게로 들어오기 시작
                        load(quiet = false)
                    }
                }
            }.show()
    }

    /** 이 가게를 폰에서 뺄지 묻고, 빼면 목록과 연결을 다시 맞춘다. */
    private fun confirmRemove(key: String?) {
        if (key.isNullOrBlank()) return
        // An unknown key leaves the name blank in the message.
        val who = Shops.all(this).firstOrNull { it.key == key }?.name ?: ""
        AlertDialog.Builder(this).setTitle("가게 빼기")
            .setMessage("「$who」을(를) 이 폰에서 뺍니다. 접수 자료는 지워지지 않고, 알림만 안 옵니다.")
            .setNegativeButton("그만두기", null)
            .setPositiveButton("빼기") { _, _ ->
                Shops.remove(this, key)
                cache = JSONArray(); render(cache)
                // When the last shop is gone the stream is stopped and setup is opened instead of
                // reloading.
                if (Shops.all(this).isEmpty()) {
                    StreamService.stop(this)
                    startActivity(Intent(this, SetupActivity::class.java))
                } else {
                    showShopName(); StreamService.start(this); load(quiet = false)
                }
            }.show()
    }

    // ── 거르기 칩 ──
    private fun buildChips() {
        // Chips are rebuilt from scratch because each chip's style depends on filter.
        ui.chips.removeAllViews()
        listOf("all" to getString(R.string.chip_all), "urgent" to getString(R.string.chip_urgent),
               "new" to getString(R.string.chip_new)).forEach { (key, label) ->
            val tv = TextView(this).apply {
                text = label; textSize = 13.5f
                setPadding(dp(15), dp(9), dp(15), dp(9))
                val on = filter == key
                setBackgroundResource(if (on) R.drawable.bg_chip_on else R.drawable.bg_chip)
                setTextColor(ContextCompat.getColor(this@ListActivity, if (on) R.color.surface else R.color.muted))
                if (on) setTypeface(typeface, Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(8) }
                // A tap restyles the chips and re-renders cache; no fetch happens.
                setOnClickListener { filter = key; buildChips(); render(cache) }
            }
            ui.chips.addView(tv)
        }
    }

    /**
     * Result is truncated, e.g. at density 2.75, dp(15) is 41.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // ── 데이터 ──
    private fun load(quiet: Boolean) {
        // Captured before the fetch so the reply can be matched against the shop that is current
        // when it arrives.
        val key = Prefs.key(this)
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val json = withContext(Dispatchers.IO) { Api.list(this@ListActivity) }
                // 그사이 가게를 바꿨으면 앞 가게의 목록은 버린다.
                if (key != Prefs.key(this@ListActivity)) return@launch
                // Only a successful fetch replaces cache; on failure the previous cards stay.
                cache = json
                render(json)
                ui.live.text = getString(R.string.live_on)
                ui.live.setTextColor(ContextCompat.getColor(this@ListActivity, R.color.teal))

                // 새 접수 확인. 실패해도 목록은 그대로 둔다.
                withContext(Dispatchers.IO) { runCatching { PollJob.checkNow(this@ListActivity) } }
            } catch (e: Exception) {
                ui.live.text = getString(R.string.live_off)
                ui.live.setTextColor(ContextCompat.getColor(this@ListActivity, R.color.err))
                // Quiet reloads only flip the live label to off; a manual load also shows a
                // message, and an Api.Fail with code 401 gets the key message.
                if (!quiet) {
                    ui.empty.visibility = View.VISIBLE
                    ui.empty.text = if ((e as? Api.Fail)?.code == 401)
                        "연결 열쇠가 맞지 않습니다. 설정에서 다시 넣어 주세요."
                    else "가져오지 못했습니다. 인터넷을 확인해 주세요."
                }
            }
        }
    }

    // ── 화면 ──
    private fun render(json: JSONArray) {
        // Today's date in Seoul time, matched below against each report's Seoul date.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Seoul")
        }.format(Date())
        var nToday = 0; var nNew = 0
        val byPump = HashMap<String, Int>()
        val all = ArrayList<JSONObject>()

        for (i in 0 until json.length()) {
            val r = json.optJSONObject(i) ?: continue
            all.add(r)
            val at = parseIso(r.optString("gotAt"))
            // gotAt is read as UTC and reformatted in Seoul time, e.g. 15:30 UTC is 00:30 the next
            // day in Seoul, so it counts toward that day.
            if (at != null && SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("Asia/Seoul") }.format(at) == today) nToday++
            if (r.optString("state") == "new") nNew++
            val pump = r.optString("pumpNo")
            // Blank pump numbers are not counted, so topPump shows "—" when none are filled in.
            if (pump.isNotBlank()) byPump[pump] = (byPump[pump] ?: 0) + 1
        }

        ui.nTotal.text = nToday.toString()      // 오늘 n건
        ui.nUnseen.text = nNew.toString()       // 새 접수 n건
        // The pump with the most reports wins; on a tie, HashMap iteration order decides.
        ui.topPump.text = byPump.maxByOrNull { it.value }
            ?.let { "${it.key}번 ${Prefs.unit(this)} (${it.value}건)" } ?: "—"

        // 거르기: 급행 / 새 접수만
        val shown = all.filter {
            // Counts above cover every report; only the cards are filtered. Urgent excludes
            // finished ones, done or reject.
            when (filter) {
                "urgent" -> it.optBoolean("urgent") &&
                    it.optString("state") !in listOf("done", "reject")
                "new" -> it.optString("state") == "new"
                else -> true
            }
        }

        ui.items.removeAllViews()
        ui.empty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        // Separates "nothing matches this chip" from "no reports at all".
        if (all.isNotEmpty() && shown.isEmpty()) ui.empty.text = "고른 조건에 맞는 접수가 없습니다."
        else if (shown.isEmpty()) ui.empty.text = getString(R.string.list_empty)

        shown.forEach { addCard(it) }
    }

    /** 카드 한 장 — 급한 건은 빨갛게, 누르면 상세로. */
    private fun addCard(o: JSONObject) {
        // Inflated without attaching, then added at the end once fully styled.
        val b = ItemReportBinding.inflate(layoutInflater, ui.items, false)
        val st = o.optString("state")
        val done = st in listOf("done", "reject")
        // A finished report is never styled as urgent, even if its flag is set.
        val urgent = o.optBoolean("urgent") && !done
        val fresh = st == "new"

        b.card.setBackgroundResource(if (urgent) R.drawable.bg_card_urgent else R.drawable.bg_card)

        // 아이콘 — 항목명 첫 글자, 바탕 모양
        b.ico.text = o.optString("typeName").take(1)
        // Urgent outranks new, so an urgent new report is red, not teal.
        b.ico.setBackgroundResource(when {
            urgent -> R.drawable.bg_ico_err; fresh -> R.drawable.bg_ico_teal; else -> R.drawable.bg_ico_grey
        })
        b.ico.setTextColor(ContextCompat.getColor(this, when {
            urgent -> R.color.err; fresh -> R.color.teal; else -> R.color.muted
        }))

        b.title.text = o.optString("typeName")
        b.no.text = o.optString("no")
        b.state.text = if (urgent) getString(R.string.card_urgent) else o.optString("stateName")
        b.state.setTextColor(ContextCompat.getColor(this, when {
            urgent -> R.color.err; fresh -> R.color.teal; done -> R.color.hint; else -> R.color.muted
        }))

        val pump = o.optString("pumpNo")
        b.where.text = if (pump.isBlank()) "미기재" else "${pump}번 ${Prefs.unit(this)}"

        val at = parseIso(o.optString("gotAt"))
        b.`when`.text = ago(at)
        b.`when`.setTextColor(ContextCompat.getColor(this, if (urgent) R.color.err else R.color.ink))

        // A missing count reads as 0 and shows the no-photo text.
        val shots = o.optInt("photoCount")
        b.shots.text = if (shots > 0) getString(R.string.card_shots, shots) else getString(R.string.card_noshot)

        // 처리 단서 — 완료는 회색 잠금, 급한 건은 빨간 채움, 새 접수는 채움, 진행 중은 테두리
        when {
            // done is checked first; urgent already excludes done, so the branches never overlap.
            done -> {
                b.action.text = getString(R.string.card_go_done)
                b.action.setBackgroundResource(R.drawable.bg_btn_off)
                b.action.setTextColor(ContextCompat.getColor(this, R.color.hint))
            }
            urgent -> {
                b.action.text = getString(R.string.card_go_new)
                b.action.setBackgroundResource(R.drawable.bg_btn_err)
                b.action.setTextColor(Color.WHITE)
            }
            fresh -> {
                b.action.text = getString(R.string.card_go_new)
                b.action.setBackgroundResource(R.drawable.bg_btn_teal)
                b.action.setTextColor(Color.WHITE)
            }
            else -> {
                b.action.text = getString(R.string.card_go_working)
                b.action.setBackgroundResource(R.drawable.bg_btn_outline)
                b.action.setTextColor(ContextCompat.getColor(this, R.color.teal))
            }
        }

        // A missing id becomes an empty string and is still passed to DetailActivity.
        val id = o.optString("id")
        val go = View.OnClickListener {
            startActivity(Intent(this, DetailActivity::class.java).putExtra("id", id))
        }
        b.card.setOnClickListener(go)
        b.action.setOnClickListener(go)
        ui.items.addView(b.root)
    }

    // ── 시간 ──
    private fun parseIso(s: String): Date? = try {
        // Only the first 19 characters are parsed, e.g. "T12:34:56.789Z" is read as 12:34:56 UTC;
        // any parse failure yields null and shows "—".
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse(s.take(19))
    } catch (e: Exception) { null }

    private fun ago(at: Date?): String {
        if (at == null) return "—"
        // Whole minutes, rounded down; a time in the future gives a negative value and shows "방금".
        val min = ((System.currentTimeMillis() - at.time) / 60000L).toInt()
        // E.g. 59 min gives "59분 전", 150 gives "2시간 전", 3000 gives "2일 전" (3000/60=50, 50/24=2).
        return when { min < 1 -> "방금"; min < 60 -> "${min}분 전"
            min < 1440 -> "${min / 60}시간 전"; else -> "${min / 60 / 24}일 전" }
    }
}
