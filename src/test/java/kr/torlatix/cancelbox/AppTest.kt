package kr.torlatix.cancelbox

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shopserver.ShopServer

/** 테스트 공통: 빈 대역 가게 서버에 가게 하나를 두고, 앱의 서버 주소를 그리로 맞춘다. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var server: ShopServer

    @Before fun startServer() {
        server = ShopServer(beatSec = 1).start()
        server.addShop(KEY, "한빛주유소", "주유기", "한빛")
        Prefs.saveServer(app, server.url)
    }

    @After fun stopServer() = server.stop()

    /** 설정 화면이 하는 것처럼 가게를 목록에 넣고 고른다. */
    protected fun useShop(key: String = KEY, name: String = "한빛주유소") {
        Shops.add(app, Shop(key, name, "주유기", "한빛")); Shops.select(app, key)
    }

    /** 손님이 접수를 넣는다. */
    protected fun report(json: String, key: String = KEY): JSONObject = server.addReport(key, JSONObject(json))

    /** 메인 루퍼를 돌리며 조건이 설 때까지 기다린다(서버 호출은 실제 IO 스레드에서 돈다). */
    protected fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "기다리다 끝남: $what" }
            Thread.sleep(20)
        }
    }

    companion object {
        const val KEY = "k-hanbit"

        /** 서버·앱이 쓰는 gotAt 꼴(UTC, 밀리초, Z)로 days 일 전 시각. */
        fun daysAgo(days: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() - days * 86_400_000L))

        /** 화면에 보이는 글자 전부(한 줄에 하나). */
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            v is TextView && v.text.isNotEmpty() -> listOf(v.text.toString())
            else -> emptyList()
        }
    }
}
