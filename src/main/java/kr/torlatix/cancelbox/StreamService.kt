/*
 * Keeps one long-lived server-sent-events connection open per stored shop key while the service
 * runs in the foreground. Each complete event becomes a notification, and its gotAt is saved so
 * the next connection for that shop resumes from it. A start bumps a generation counter, closes
 * earlier connections and replaces the coroutine scope, then launches one loop per shop. Every
 * loop and silence watcher exits once gen no longer equals the value it captured. Live connections
 * stay in a shared list so another thread can disconnect them and unblock a waiting read.
 */
package kr.torlatix.cancelbox

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 실시간 수신 서비스(폰이 가게 키 스트림에 직접 붙는 방식).
 * - 켜진 동안 가게 키의 /api/cb/app/stream 에 SSE 로 연결해 접수를 즉시 받는다.
 * - 연결 끊기면 자동 재연결(1~60초 백오프). 좀비 연결(idle)은 90초 침묵 시 강제 끊김 → 재연결.
 * - 포그라운드 서비스(ongoing 알림) 상태로 돌아 백그라운드 수신 유지.
 */
class StreamService : Service() {

    /**
     * Volatile so the IO threads running the loops see increments made on the main thread by
     * onStartCommand and onDestroy.
     */
    @Volatile private var gen = 0
    private var scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Iterating a synchronized list requires holding its lock, which is why closeAll wraps its
     * loop in synchronized(conns).
     */
    private val conns = Collections.synchronizedList(mutableListOf<HttpURLConnection>())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val shops = Shops.all(this)
        // With no shops there is nothing to stream. The service still goes foreground before it
        // stops, since startForegroundService requires it. START_NOT_STICKY keeps the system from
        // restarting the service.
        if (shops.isEmpty()) { runCatching { startForeground(1, buildNotification(0)) }; stopSelf(); return START_NOT_STICKY }
        try {
            startForeground(1, buildNotification(shops.size))
        } catch (e: Exception) {
            // 포그라운드 시작이 막히면 폴링으로 대체
            Log.w("StreamService", "startForeground 거절: ${e.javaClass.simpleName}")
            PollJob.schedule(this); PollJob.scheduleOnce(this)
            stopSelf()
            return START_NOT_STICKY
        }
        // Bumping gen before closeAll means an old loop whose read fails from the disconnect
        // reaches the gen check and exits instead of reconnecting.
        gen++
        val my = gen
        closeAll()
        // Cancelling the old scope also ends its suspended silence watchers and backoff delays.
        scope.cancel()
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // 가게마다 독립 연결(각각 스트림 1개씩)
        shops.forEach { shop -> scope.launch { connectLoop(my, shop.key) } }
        // The intent is never read, so a sticky restart with a null intent rebuilds every
        // connection from Shops.all.
        return START_STICKY
    }

    private fun buildNotification(n: Int): Notification {
        Notify.ensureChannels(this)
        val open = Intent(this, ListActivity::class.java)
        val pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Zero or one shop gets the generic text; two or more show the count.
        val text = if (n >= 2) "가게 ${n}곳의 접수를 기다리는 중입니다" else "접수를 기다리는 중입니다"
        @Suppress("DEPRECATION")
        return Notification.Builder(this, "stream")
            .setContentTitle("Cancel BOX")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_LOW)
            .build()
    }

    private suspend fun connectLoop(my: Int, shopKey: String) {
        var backoff = 1000L
        while (gen == my) {
            var conn: HttpURLConnection? = null
            try {
                // The stored gotAt of the last handled event is sent as since, so a reconnect asks
                // from that point.
                val since = Prefs.lastSeenOf(this, shopKey)
                val url = URL("${Prefs.server(this)}/api/cb/app/stream?since=${Uri.encode(since)}")
                conn = url.openConnection() as HttpURLConnection
                conns.add(conn)
                conn.requestMethod = "GET"
                conn.setRequestProperty("x-cb-key", shopKey)
                conn.setRequestProperty("Accept", "text/event-stream")
                conn.readTimeout = 0  // 무제한 — watchSilence 로 침묵 감지
                conn.connect()
                // A non-200 reply goes to the catch and backoff path; backoff resets to one second
                // only after a 200.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) throw Exception("HTTP ${conn.responseCode}")
                backoff = 1000L

                val lastHeard = watchSilence(conn, my)

                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                var line: String?
                var curData = StringBuilder()
                while (gen == my) {
                    line = reader.readLine() ?: break
                    // Any line, heartbeat included, resets the silence counter to zero.
                    lastHeard.set(0) // 주석 줄/data 모두 '살아있다'
                    when {
                        line.startsWith(":") -> { /* heartbeat 주석 */ }
                        // A blank line ends an event; data lines are joined with newlines, so
                        // "data: a" then "data: b" yields "a\nb". Fields such as event: match no
                        // branch and are ignored.
                        line.isEmpty() -> { // 이벤트 경계 → 누적한 data 처리
                            if (curData.isNotEmpty()) {
                                processSseData(curData.toString(), shopKey)
                                curData = StringBuilder()
                            }
                        }
                        line.startsWith("data: ") -> {
                            if (curData.isNotEmpty()) curData.append('\n')
                            // Drops the six-character "data: " prefix; a line like "data:x"
                            // without the space matches no branch.
                            curData.append(line.substring(6))
                        }
                    }
                }
                reader.close()
            } catch (e: Exception) {
                Log.e("StreamService", "연결 오류: ${e.message}")
            } finally {
                // Removing the connection here keeps closeAll from touching one that is already
                // finished.
                conn?.let { conns.remove(it); try { it.disconnect() } catch (_: Exception) {} }
            }
            if (gen != my) break
            delay(backoff)
            // Delays run 1, 2, 4, 8, 16, 32, then 60 seconds for every later failure.
            backoff = (backoff * 2).coerceAtMost(60_000L)
        }
    }

    /**
     * 침묵 감시: 15초마다 점검해 90초 동안 아무것도 없으면
     * 연결을 강제 종료해 bufferedReader.readLine() 을 깨운다(좀비 연결 방지).
     */
    private fun watchSilence(conn: HttpURLConnection, my: Int): AtomicLong {
        val last = AtomicLong(0)
        scope.launch {
            while (gen == my) {
                delay(15_000)
                // Each tick adds 15 s whether or not a full 15 s has passed since the last reset,
                // so a connection is cut after six quiet ticks, which is 75 to 90 seconds of real
                // silence.
                val silent = last.addAndGet(15_000)
                if (silent >= QUIET_MS) {
                    Log.w("StreamService", "숨소리가 ${silent / 1000}초 끊겼다 — 다시 붙는다")
                    // Disconnecting from this coroutine makes the blocked readLine throw, sending
                    // connectLoop to its retry path.
                    try { conn.disconnect() } catch (_: Exception) {}
                    break
                }
            }
        }
        return last
    }

    private fun processSseData(data: String, shopKey: String) {
        try {
            val j = JSONObject(data)
            // Missing fields become an empty string or false instead of failing.
            val id = j.optString("id", "")
            val no = j.optString("no", "")
            val line = j.optString("line", "")
            val urgent = j.optBoolean("urgent", false)
            val gotAt = j.optString("gotAt", "")
            Notify.show(this, id, no, line, urgent, shopKey)
            // Saved only after the notification is shown; an event without gotAt leaves the resume
            // point unchanged.
            if (gotAt.isNotEmpty()) Prefs.setLastSeenOf(this, shopKey, gotAt) // 끊겨도 빠지는 구간 없게
        } catch (e: Exception) {
            Log.e("StreamService", "자료 읽기 오류: ${e.message}")
        }
    }

    private fun closeAll() {
        synchronized(conns) {
            conns.forEach { try { it.disconnect() } catch (_: Exception) {} }
            conns.clear()
        }
    }

    override fun onDestroy() {
        // gen is bumped first so that loops woken by the disconnects stop instead of reconnecting.
        gen++
        scope.cancel()
        closeAll()
        super.onDestroy()
    }

    companion object {
        private const val QUIET_MS = 90_000L
        fun start(context: Context) {
            // startForegroundService obliges the service to call startForeground, which
            // onStartCommand attempts on every path.
            context.startForegroundService(Intent(context, StreamService::class.java))
        }
        fun stop(context: Context) {
            context.stopService(Intent(context, StreamService::class.java))
        }
    }
}
