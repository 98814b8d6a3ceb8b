package kr.torlatix.cancelbox

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** 앱이 화면 밖에서 하는 일: 실시간 수신, 백그라운드 확인, 알림 누르기. */
class BackgroundTest : AppTest() {

    /** 접수 알림들(수신 중 상주 알림은 빼고). */
    private fun posted(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId != "stream" }

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** 켜진 서비스가 스트림으로 받은 새 접수만 알리고 lastSeen 을 옮긴다. 끄면 고리가 멈춘다. */
    @Test fun liveReceiving() {
        useShop()
        // 기준점 이전 접수는 다시 알리면 안 된다(since 로 이어 받기).
        val old = report("""{"typeName":"결제 취소","pumpNo":"3","agoMin":5}""")
        Prefs.setLastSeenOf(app, KEY, old.getString("gotAt"))
        val svc = Robolectric.buildService(StreamService::class.java).create().startCommand(0, 1)
        val r = report("""{"typeName":"이중 결제","pumpNo":"7"}""")

        waitFor("새 접수 알림") { posted().isNotEmpty() }
        val n = posted().single()
        assertEquals("새 접수 ${r.getString("no")}", n.title)
        assertEquals("이중 결제 · 7번 주유기", n.text)
        waitFor("lastSeen 이 접수 시각으로") { Prefs.lastSeenOf(app, KEY) == r.getString("gotAt") }

        // 끄면 연결을 끊고 다시 붙지 않는다: 서비스 코드를 도는 스레드가 남지 않는다.
        svc.destroy()
        waitFor("수신 고리가 멈춤") {
            Thread.getAllStackTraces().values.none { st -> st.any { it.className.startsWith(StreamService::class.java.name) } }
        }
    }

    /** 포그라운드 시작이 거절되면(안드로이드 12+) 스스로 멈추고 PollJob 15분 주기·10초 뒤 한 번을 잡는다. */
    @Test fun refusedForegroundFallsBackToPolling() {
        useShop()
        val c = Robolectric.buildService(StreamService::class.java)
        shadowOf(c.get()).setThrowInStartForeground(ForegroundServiceStartNotAllowedException("백그라운드에서 시작"))
        c.create().startCommand(0, 1)

        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs
        assertTrue(jobs.all { it.service.className == PollJob::class.java.name })
        val periodic = jobs.single { it.isPeriodic }
        assertEquals(15 * 60_000L, periodic.intervalMillis)
        assertTrue(periodic.isPersisted)
        assertEquals(10_000L, jobs.single { !it.isPeriodic }.minLatencyMillis)
    }

    /** 가게가 없어도 포그라운드 알림을 올린 뒤 스스로 멈춘다. 올리지 않으면 시스템이 앱을 끝낸다. */
    @Test fun noShopStillStartsForegroundThenStops() {
        val c = Robolectric.buildService(StreamService::class.java).create().startCommand(0, 1)
        assertNotNull(shadowOf(c.get()).lastForegroundNotification)
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
    }

    /** 첫 확인은 기준점만 잡고, 다음 확인은 그 뒤 접수 하나만 알리며 lastSeen 을 옮긴다. */
    @Test fun backgroundCheck() {
        useShop()
        val old = report("""{"typeName":"결제 취소","pumpNo":"3"}""")
        assertEquals(0, PollJob.checkNow(app))
        assertTrue(posted().isEmpty())
        assertEquals(old.getString("gotAt"), Prefs.lastSeenOf(app, KEY))

        val r = report("""{"typeName":"이중 결제","pumpNo":"7","urgent":true}""")
        assertEquals(1, PollJob.checkNow(app))
        val n = posted().single()
        assertEquals("🔴 긴급 · 접수 ${r.getString("no")}", n.title)
        assertEquals(r.getString("line"), n.text)
        assertEquals(r.getString("id"), shadowOf(n.contentIntent).savedIntent.getStringExtra("id"))
        assertEquals(r.getString("gotAt"), Prefs.lastSeenOf(app, KEY))
    }

    /** 알림을 누르면 그 접수의 상세 화면이 열리고, 다른 가게를 보고 있었어도 알림의 가게로 바뀐다. */
    @Test fun tapOpensReportOfItsShop() {
        server.addShop(K2, "두리주유소", "주유기", "두리")
        useShop(); useShop(K2, "두리주유소")            // 지금 보는 가게는 두리
        Prefs.setLastSeenOf(app, KEY, "2000-01-01T00:00:00.000Z")
        val r = report("""{"typeName":"이중 결제","pumpNo":"7"}""")   // 한빛에 온 접수
        PollJob.checkNow(app)

        val tap = shadowOf(posted().single().contentIntent).savedIntent
        assertEquals(DetailActivity::class.java.name, tap.component?.className)
        val a = Robolectric.buildActivity(DetailActivity::class.java, tap).setup().get()
        waitFor("상세 화면에 접수") { a.ui.head.text.toString() == "접수 ${r.getString("no")}" }
        assertEquals(KEY, Shops.current(app)?.key)
    }

    companion object {
        const val K2 = "k-duri"
    }
}
