/*
 * Drives the setup screen against AppTest's server: it types an address and key, taps connect and
 * checks what is stored, scheduled and started when the server accepts or refuses. The activity is
 * created lazily on first use of a, and every helper goes through it. A request is treated as
 * finished when the connect button is enabled again.
 */
package kr.torlatix.cancelbox

import android.app.job.JobScheduler
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SetupActivityTest : AppTest() {
    private val a by lazy { Robolectric.buildActivity(SetupActivity::class.java).setup().get() }
    private val msg get() = a.findViewById<TextView>(R.id.msg).text.toString()

    private fun connect(key: String, address: String = server.url) {
        a.findViewById<EditText>(R.id.server).setText(address)
        a.findViewById<EditText>(R.id.key).setText(key)
        a.findViewById<Button>(R.id.connect).performClick()
    }

    /**
     * Used only where a request actually went out. The blank-key and shop-limit cases are checked
     * right away, without waiting.
     */
    private fun waitAnswer() = waitFor("답") { a.findViewById<Button>(R.id.connect).isEnabled }

    @Test fun `연결하면 가게가 등록되어 골라지고 수신이 켜진다`() {
        val before = daysAgo(0)
        // The key is padded with spaces and the address has a trailing slash. The assertions
        // require that the stored server has no slash and the stored key is bare.
        connect(" $KEY ", server.url + "/")
        waitFor("화면 닫힘") { a.isFinishing }
        assertEquals(server.url, app.getSharedPreferences("counterbox", 0).getString("server", ""))
        assertEquals(Shop(KEY, "한빛주유소", "주유기", "한빛"), Shops.current(app))
        assertEquals(KEY, Prefs.key(app))
        val seen = Prefs.lastSeenOf(app, KEY)
        // The new shop's last-seen time must fall between the times taken before and after
        // connecting.
        assertTrue(seen, seen >= before && seen <= daysAgo(0))
        val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs
        // A periodic PollJob and a started StreamService show that receiving was switched on.
        assertTrue(jobs.any { it.isPeriodic && it.service.className == PollJob::class.java.name })
        assertEquals(StreamService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun `빈 열쇠, 틀린 열쇠, 닿지 않는 서버, 11번째 가게는 받아들이지 않는다`() {
        connect("  ")
        assertEquals(a.getString(R.string.setup_fail), msg)
        connect("wrong-key")
        waitAnswer()
        assertEquals(a.getString(R.string.setup_fail), msg)
        // Port 1 on loopback is expected to refuse connections, which gives the network message
        // instead of setup_fail.
        connect(KEY, "http://127.0.0.1:1")
        waitAnswer()
        assertEquals("연결하지 못했습니다. 주소와 인터넷을 확인해 주세요.", msg)
        // With ShopList.MAX shops already stored, the next connect is refused at once. The key is
        // not added and the screen stays open.
        repeat(ShopList.MAX) { Shops.add(app, Shop("k$it", "가게$it", "", "")) }
        connect(KEY)
        assertTrue(msg, msg.startsWith("가게는 10곳까지"))
        assertTrue(Shops.all(app).none { it.key == KEY })
        assertFalse(a.isFinishing)
    }

    @Test fun `계정 버튼은 서버의 계정 화면을 브라우저로 열고, 브라우저가 없으면 알린다`() {
        a.findViewById<EditText>(R.id.server).setText(server.url + "/")
        // Each button maps to a path on the typed server URL, and the trailing slash in the field
        // must not double up.
        val pages = mapOf(R.id.acctSignup to "/signup", R.id.acctLogin to "/login", R.id.acctForgot to "/forgot",
            R.id.acctFindId to "/find-id", R.id.acctPassword to "/login?to=/me/password")
        for ((id, path) in pages) {
            a.findViewById<Button>(id).performClick()
            val i = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, i.action)
            assertEquals(server.url + path, i.dataString)
        }
        // checkActivities(true) makes an intent with no matching activity fail to start. With no
        // browser present, the app must show acct_noweb.
        shadowOf(app).checkActivities(true)
        a.findViewById<Button>(R.id.acctSignup).performClick()
        assertEquals(a.getString(R.string.acct_noweb), msg)
    }
}
