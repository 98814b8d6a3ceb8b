/*
 * Drives the report list screen and the stats screen under Robolectric, using the server, shop and
 * report helpers that AppTest supplies. Each test seeds shops and reports first and only then
 * builds the activity with open(), because setup() already starts the first load. Fetched content
 * arrives asynchronously, so assertions about it go through waitFor rather than running right
 * after setup. Shop switching goes through pick(), and the tests idle the main looper after dialog
 * clicks so that queued callbacks run before anything is checked.
 */
package kr.torlatix.cancelbox

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ListActivityTest : AppTest() {
    /**
     * setup() runs the activity through create, start and resume, so its first load has already
     * begun. Tests that need pause/resume keep the returned controller instead of calling get().
     */
    private fun open() = Robolectric.buildActivity(ListActivity::class.java).setup()
    private fun ListActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Snapshot of the item container's children in display order. It is re-read on every call, so
     * a call made after a filter or reload sees the new cards.
     */
    private fun ListActivity.cards() = findViewById<LinearLayout>(R.id.items).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    /** 가게 고르기 창에서 i 번째 줄을 누른다. */
    private fun pick(a: ListActivity, i: Int) {
        // Tapping the station label opens the shop chooser. The next line assumes the latest
        // dialog is that chooser, so nothing else may open a dialog in between.
        a.findViewById<TextView>(R.id.station).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, i, 0)
        // Runs the item-click handler and anything it posts before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun `가게가 없으면 설정 화면으로 간다`() {
        val a = open().get()
        // With no shop stored, opening the list goes straight to setup. Only the started
        // activity's class is checked.
        assertEquals(SetupActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun `지금 가게의 접수를 세어 카드로 보이고, 칩으로 거르고, 30초마다 다시 부른다`() {
        useShop()
        server.addShop("k-other", "두리주유소", "주유기", "두리")
        report("""{"typeName":"과다 결제","pumpNo":"3","urgent":true}""")
        report("""{"typeName":"영수증","pumpNo":"3"}""")
        val done = report("""{"typeName":"결제 취소","pumpNo":"5","urgent":true,"state":"done"}""")
        report("""{"typeName":"남의 가게"}""", "k-other")
        val a = open().get()
        waitFor("카드 3장") { a.cards().size == 3 }
        // Worked numbers: the k-other report is excluded, which leaves 3. The done report is not
        // unseen, so unseen is 2. Pump 3 has two of the three reports, so it is the top pump with
        // (2건).
        assertEquals(listOf("3", "2", "3번 주유기 (2건)", a.getString(R.string.live_on)),
            listOf(R.id.nTotal, R.id.nUnseen, R.id.topPump, R.id.live).map { a.text(it) })
        // 급한 건은 빨간 긴급, 새 접수는 청록, 끝난 건은 긴급 표시 없이 회색
        val states = a.cards().map { it.findViewById<TextView>(R.id.state) }
        // Card order follows the order the reports were made in this test.
        assertEquals(listOf(a.getString(R.string.card_urgent), "접수됨", "완료"), states.map { it.text.toString() })
        assertEquals(listOf(R.color.err, R.color.teal, R.color.hint).map { a.getColor(it) }, states.map { it.currentTextColor })

        val chips = a.findViewById<LinearLayout>(R.id.chips)
        // For this data, chip 1 leaves one card and chip 2 leaves two. The test pins only the
        // counts.
        chips.getChildAt(1).performClick()
        assertEquals(1, a.cards().size)
        chips.getChildAt(2).performClick()
        assertEquals(2, a.cards().size)
        // Chip 0 brings back the full list, so the later count of 4 is unfiltered.
        chips.getChildAt(0).performClick()

        report("""{"typeName":"기타"}""")
        // Advancing the looper by 30 s fires the periodic reload, so the new report appears
        // without a refresh tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor("조용히 다시 부름") { a.cards().size == 4 }
        // The fourth report is added after the others, so index 2 is still the done report whose
        // id the detail intent must carry.
        a.cards()[2].performClick()
        val go = shadowOf(a).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, go.component!!.className)
        assertEquals(done.getString("id"), go.getStringExtra("id"))
    }

    @Test fun `틀린 열쇠와 끊긴 서버는 새로고침 때 알린다`() {
        // k-gone is never added to the server in this test, so the refresh is answered with 401.
        useShop("k-gone", "없는 가게")
        val a = open().get()
        a.findViewById<TextView>(R.id.tabRefresh).performClick()
        waitFor("401 안내") { a.text(R.id.empty).startsWith("연결 열쇠가 맞지 않습니다") }
        useShop()
        // After switching back to the valid key, stopping the server makes the second refresh fail
        // at the connection instead of at the key. The live indicator must then read off.
        server.stop()
        a.findViewById<TextView>(R.id.tabRefresh).performClick()
        waitFor("끊김 안내") { a.text(R.id.empty) == "가져오지 못했습니다. 인터넷을 확인해 주세요." }
        assertEquals(a.getString(R.string.live_off), a.text(R.id.live))
    }

    @Test fun `가게 이름을 눌러 가게를 바꾸고, 더하고, 지금 가게를 뺀다`() {
        server.addShop("k-2", "두리주유소", "주유기", "두리")
        // k-2 is stored first and the main shop last, and the station text below shows the main
        // shop as current.
        useShop("k-2", "두리주유소"); useShop()
        report("""{"typeName":"한빛 접수"}"""); report("""{"typeName":"두리 접수"}""", "k-2")
        val a = open().get()
        waitFor("한빛 목록") { a.cards().size == 1 }
        assertEquals("한빛주유소  ▾", a.text(R.id.station))
        // With two shops stored, the chooser rows are the shops in the order they were added, then
        // add-a-shop at 2 and remove-current at 3, as the later picks rely on.
        pick(a, 0)
        assertEquals("k-2", Shops.current(app)!!.key)
        waitFor("두리 목록") { a.cards().singleOrNull()?.findViewById<TextView>(R.id.title)?.text == "두리 접수" }
        pick(a, 2)
        assertEquals(SetupActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        pick(a, 3)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Removing a shop asks for confirmation. After the positive button, k-2 is gone and the
        // remaining shop becomes both the current shop and the stored key.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(KEY), Shops.all(app).map { it.key })
        assertEquals(KEY, Prefs.key(app))
        waitFor("한빛 목록") { a.cards().singleOrNull()?.findViewById<TextView>(R.id.title)?.text == "한빛 접수" }
        // With one shop left, the station text loses the ▾ marker it showed while there were two.
        assertEquals("한빛주유소", a.text(R.id.station))
    }

    @Test fun `서버에 더 새 판이 있으면 띠를 보이고 누르면 받는 곳을 연다`() {
        useShop()
        // Advertising one above the installed version code is enough to show the band. versionName
        // is what the band text must contain.
        server.versionCode = Update.installed(app) + 1; server.versionName = "2.0"
        val a = open().get()
        waitFor("띠") { a.findViewById<View>(R.id.updBox).visibility == View.VISIBLE }
        assertTrue(a.text(R.id.updBody).contains("2.0"))
        a.findViewById<TextView>(R.id.updGo).performClick()
        // Other activities may be started first, so the queue is drained up to the first VIEW
        // intent. The download page is the server URL plus /app/.
        val i = generateSequence { shadowOf(a).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals(server.url + "/app/", i.dataString)
    }

    @Test fun `배터리 제한이면 한 번만 묻고 설정 화면을 연다`() {
        useShop()
        val pm = shadowOf(app.getSystemService(PowerManager::class.java))
        // The app is exempt at launch, so no prompt may appear.
        pm.setIgnoringBatteryOptimizations(app.packageName, true)
        val c = open()
        assertNull(ShadowDialog.getLatestDialog())
        pm.setIgnoringBatteryOptimizations(app.packageName, false)
        // pause().resume() runs the check again, so revoking the exemption shows the prompt on
        // resume and not only at create.
        c.pause().resume()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Every started intent is drained, because other starts may come before the settings
        // request.
        val started = generateSequence { shadowOf(c.get()).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS && it.dataString == "package:" + app.packageName })
        // Clearing the latest dialog lets the null below prove there is no second prompt, even
        // though the app is still not exempt.
        ShadowDialog.reset()
        c.pause().resume()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun `통계 탭은 지금 가게의 접수를 buildStats 로 센다`() {
        useShop()
        // Worked data: '3번', ' 3 ' and '3' fold into one pump with 3 reports, and pump 5 has 2.
        // Days 0, 1 and 2 fall inside the seven-day window, while 10 and 20 do not. Pump 3 has
        // three reports within two weeks, so it is the hot one.
        for ((pump, d) in listOf("3번" to 0L, " 3 " to 1L, "3" to 10L, "5" to 2L, "5" to 20L)) report("""{"typeName":"결제","pumpNo":"$pump","gotAt":"${daysAgo(d)}"}""")
        // The unparsable gotAt still counts toward the total and the done count. That gives 6 in
        // all, 1 done and 5 unseen.
        report("""{"typeName":"기타","state":"done","gotAt":"어제"}""")
        val list = open().get()
        list.findViewById<TextView>(R.id.tabStats).performClick()
        // The stats activity is built from the intent that the tab click started, so it receives
        // whatever the list put in it.
        val a = Robolectric.buildActivity(StatsActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        waitFor("통계") { texts(a.window.decorView).size > 5 }
        val t = texts(a.window.decorView)
        // Everything between index 1 and the by-day header is compared as text.
        val day = t.indexOf(a.getString(R.string.stats_byday))
        assertEquals(listOf("전체 접수  6건", "확인 안 한 접수  5건", "처리중  0건", "완료  1건", "날짜를 읽지 못한 접수  1건",
            "항목별", "결제  5건", "기타  1건", "번호별", "3번 주유기  3건  🔥 많이 들어온 곳", "5번 주유기  2건"), t.subList(1, day))
        // Day rows run oldest first. The report from 2 days ago lands at index 4, and those from 1
        // day ago and today take the last two rows.
        assertEquals(listOf(0, 0, 0, 0, 1, 1, 1), t.drop(day + 1).map { it.substringAfter("  ").removeSuffix("건").toInt() })
    }

    @Test fun `빈 가게는 비었다고, 못 불러오면 못 불러왔다고 한다`() {
        useShop()
        val a = Robolectric.buildActivity(StatsActivity::class.java).setup().get()
        waitFor("빈 통계") { texts(a.window.decorView).contains(a.getString(R.string.stats_empty)) }
        // A second activity is built after stopping the server, so the failure text comes from a
        // fresh load.
        server.stop()
        val b = Robolectric.buildActivity(StatsActivity::class.java).setup().get()
        waitFor("실패") { texts(b.window.decorView).contains("가져오지 못했습니다. 인터넷을 확인해 주세요.") }
    }
}
