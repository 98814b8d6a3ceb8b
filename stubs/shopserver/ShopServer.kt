// Stand-in for the shop server, which can't be had: the /api/cb/app/* calls the app makes,
// really done on shops and reports held in memory (seeded from seed.json or given by a run).
package shopserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * 가게 서버 대역. 127.0.0.1 의 [port](0 이면 빈 포트 아무거나)에 뜬다.
 * [beatSec] 초마다 스트림에 ':' 주석 줄을 보낸다(0 이면 보내지 않는다).
 */
class ShopServer(seed: String = "", private val wantPort: Int = 0, private val beatSec: Int = 20) {
    constructor(seed: File, port: Int = 0, beatSec: Int = 20) : this(seed.readText(), port, beatSec)

    companion object {
        const val API = "/api/cb/app/"
        const val MAX_PHOTO_BYTES = 1_000_000     // 사진 한 장 한도 → 413 big
        const val MAX_OWNER_ATT = 5               // 접수 한 건에 사장님이 붙일 수 있는 첨부 수 → 409 full
        const val DEFAULT_BUDGET = 20_000_000L    // 가게마다 저장 첨부 바이트 한도(시드 budget 이 없을 때) → 429 budget
        const val PHOTO_DAYS = 30
        const val PII_DAYS = 90

        /** 상태 값 → 이름 */
        val STATES = linkedMapOf("new" to "접수됨", "seen" to "확인함", "working" to "처리중",
            "needmore" to "자료 요청", "done" to "완료", "reject" to "대상 아님")

        /** 상태 값 → 손님에게 보이는 한 문장 */
        val STATE_SAY = mapOf("new" to "접수가 들어왔습니다", "seen" to "사장님이 접수를 확인했습니다",
            "working" to "접수를 처리하고 있습니다", "needmore" to "확인할 사진을 더 보내 주세요",
            "done" to "접수 처리를 마쳤습니다", "reject" to "이 접수는 처리 대상이 아닙니다")
    }

    /** 거절 답: code 와 사유 낱말 {"error": word} */
    private class No(val code: Int, val word: String) : Exception(word)

    private class Shop(val key: String, val name: String, val unit: String, val shop: String, val budget: Long) {
        var next = 1
        val streams = CopyOnWriteArrayList<LinkedBlockingQueue<String>>()
    }

    /** 접수 한 건: 저장 값(o)과 파일들(이름 → 종류, 바이트) */
    private class Rep(val shop: Shop, val o: JSONObject) {
        val files = LinkedHashMap<String, Pair<String, ByteArray>>()
    }

    private val shops = LinkedHashMap<String, Shop>()
    private val reps = LinkedHashMap<String, Rep>()
    private var lastMs = 0L
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    @Volatile private var running = false

    /** /app/RELEASED.json 이 알리는 최신판 */
    @Volatile var versionCode = 1L
    @Volatile var versionName = "1.0"

    var port = wantPort
        private set
    val url: String get() = "http://127.0.0.1:$port"

    init {
        val s = if (seed.isBlank()) JSONObject() else JSONObject(seed)
        s.optJSONObject("released")?.let {
            versionCode = it.optLong("versionCode", versionCode); versionName = it.optString("versionName", versionName)
        }
        val arr = s.optJSONArray("shops") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val key = o.getString("key")
            addShop(key, o.optString("name"), o.optString("unit"), o.optString("shop"), o.optLong("budget", DEFAULT_BUDGET))
            val rs = o.optJSONArray("reports") ?: continue
            for (j in 0 until rs.length()) addReport(key, rs.getJSONObject(j))
        }
    }

    fun start(): ShopServer {
        val p = Executors.newCachedThreadPool { r -> Thread(r, "shopserver").apply { isDaemon = true } }
        val h = HttpServer.create(InetSocketAddress("127.0.0.1", wantPort), 0)
        h.createContext("/") { handle(it) }
        h.executor = p
        running = true
        h.start()
        http = h; pool = p; port = h.address.port
        return this
    }

    /** 열린 스트림까지 모두 닫는다. */
    fun stop() {
        running = false
        http?.stop(0); pool?.shutdownNow()
        http = null; pool = null
    }

    // ── 손님 쪽(실행·시험이 부른다) ──

    @Synchronized
    fun addShop(key: String, name: String, unit: String, shop: String, budget: Long = DEFAULT_BUDGET) {
        shops[key] = Shop(key, name, unit, shop, budget)
    }

    /**
     * 손님 접수 한 건을 넣는다. 빠진 id, no, gotAt(지금), state(new) 등을 채우고, 그 가게의 열린 스트림에 알린다.
     * 시드용으로 agoMin(몇 분 전), photos 의 data URI, notes 의 att.data(data URI)도 받는다.
     */
    @Synchronized
    fun addReport(shopKey: String, r: JSONObject): JSONObject {
        val sh = shops[shopKey] ?: throw IllegalArgumentException("no shop $shopKey")
        val o = JSONObject(r.toString())
        val id = o.optString("id").ifBlank { "r" + UUID.randomUUID().toString().take(8) }
        o.put("id", id).put("no", o.optString("no").ifBlank { String.format(Locale.US, "%04d", sh.next) })
        sh.next++
        if (o.optString("gotAt").isBlank())
            o.put("gotAt", if (o.has("agoMin")) stamp(System.currentTimeMillis() - o.optLong("agoMin") * 60_000) else now())
        o.remove("agoMin")
        if (o.optString("state") !in STATES) o.put("state", "new")
        for (k in listOf("typeName", "pumpNo", "say", "memo", "approval")) o.put(k, o.optString(k))
        o.put("urgent", o.optBoolean("urgent")).put("piiPurged", o.optBoolean("piiPurged"))
        o.put("photoDays", o.optInt("photoDays", PHOTO_DAYS)).put("piiDays", o.optInt("piiDays", PII_DAYS))
        o.put("receiptShot", o.optInt("receiptShot", -1))
        if (o.optJSONObject("fields") == null)
            o.put("fields", JSONObject().apply { if (o.optString("pumpNo").isNotBlank()) put("pump", o.optString("pumpNo")) })
        if (o.optJSONObject("fieldLabels") == null) o.put("fieldLabels", JSONObject())
        val rep = Rep(sh, o)
        reps[id] = rep
        // data URI 로 온 사진·음성은 파일로 두고 서버 주소로 바꾼다.
        val given = o.optJSONArray("photos") ?: JSONArray()
        val photos = JSONArray()
        for (i in 0 until given.length()) {
            val p = given.optString(i)
            photos.put(dataUri(p)?.let { (type, bytes) -> save(rep, "p", type, bytes) } ?: p)
        }
        o.put("photos", photos)
        val notes = o.optJSONArray("notes") ?: JSONArray()
        for (i in 0 until notes.length()) {
            val n = notes.getJSONObject(i)
            if (n.optString("from").isBlank()) n.put("from", "customer")
            if (n.optString("at").isBlank()) n.put("at", o.getString("gotAt"))
            val att = n.optJSONObject("att") ?: continue
            dataUri(att.optString("data"))?.let { (type, bytes) ->
                att.remove("data"); att.put("url", save(rep, if (att.optString("kind") == "voice") "v" else "p", type, bytes))
            }
        }
        o.put("notes", notes)
        val out = view(rep)
        val ev = event(out)
        sh.streams.forEach { it.offer(ev) }
        return out
    }

    /** 손님 사진 한 장(PNG/JPEG 바이트)을 붙인다. receipt 면 영수증 사진(receiptShot)이 된다. 사진 주소를 돌려준다. */
    @Synchronized
    fun addPhoto(id: String, bytes: ByteArray, receipt: Boolean = false): String {
        val rep = reps[id] ?: throw IllegalArgumentException("no report $id")
        val png = bytes.size > 4 && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte()
        val url = save(rep, "p", if (png) "image/png" else "image/jpeg", bytes)
        val photos = rep.o.getJSONArray("photos").put(url)
        if (receipt) rep.o.put("receiptShot", photos.length() - 1)
        return url
    }

    /** 손님 음성 쪽지(바이트, 길이 ms)를 붙인다. 접수를 돌려준다. */
    @Synchronized
    fun addVoice(id: String, bytes: ByteArray, ms: Int, text: String = ""): JSONObject {
        val rep = reps[id] ?: throw IllegalArgumentException("no report $id")
        val head = String(bytes.copyOf(4), Charsets.ISO_8859_1)
        val type = when (head) { "RIFF" -> "audio/wav"; "OggS" -> "audio/ogg"; else -> "audio/mp4" }
        val att = JSONObject().put("kind", "voice").put("url", save(rep, "v", type, bytes)).put("ms", ms)
        rep.o.getJSONArray("notes").put(JSONObject().put("from", "customer").put("text", text).put("att", att).put("at", now()))
        return view(rep)
    }

    /** 서버가 지금 가진 접수(지워졌거나 모르면 null). */
    @Synchronized
    fun report(id: String): JSONObject? = reps[id]?.let { view(it) }

    // ── HTTP ──

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
            if (path == "/app/RELEASED.json")
                return send(ex, 200, JSONObject().put("versionCode", versionCode).put("versionName", versionName))
            if (!path.startsWith(API)) throw No(404, "nopath")
            val sh = synchronized(this) { shops[ex.requestHeaders.getFirst("x-cb-key") ?: ""] } ?: throw No(401, "badkey")
            val p = path.removePrefix(API)
            when (ex.requestMethod) {
                "GET" -> when {
                    p == "stream" -> stream(ex, sh, q["since"] ?: "")
                    p.startsWith("file/") -> file(ex, sh, p.removePrefix("file/"))
                    else -> send(ex, 200, synchronized(this) { get(sh, p, q) })
                }
                "POST" -> {
                    val b = try { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }
                            catch (_: Exception) { throw No(400, "badjson") }
                    send(ex, 200, synchronized(this) { post(sh, p, b) })
                }
                else -> throw No(405, "method")
            }
        } catch (e: No) {
            runCatching { send(ex, e.code, JSONObject().put("error", e.word)) }
        } catch (e: Exception) {
            runCatching { send(ex, 500, JSONObject().put("error", "server")) }
        } finally {
            runCatching { ex.close() }
        }
    }

    private fun get(sh: Shop, p: String, q: Map<String, String>): Any = when (p) {
        "hello" -> JSONObject().put("name", sh.name).put("unit", sh.unit).put("shop", sh.shop)
        "list" -> JSONArray(newer(sh, q["since"] ?: "").map { view(it) })
        "item" -> view(mine(sh, q["id"]))
        else -> throw No(404, "nopath")
    }

    private fun post(sh: Shop, p: String, b: JSONObject): JSONObject {
        if (p !in setOf("state", "note", "approval", "ocr", "purge")) throw No(404, "nopath")
        val rep = mine(sh, b.optString("id"))
        val o = rep.o
        return when (p) {
            "state" -> {
                val st = b.optString("state"); val say = b.optString("say").trim()
                if (st !in STATES) throw No(400, "badstate")
                if (st == "reject" && say.isBlank()) throw No(400, "needreason")
                o.put("state", st).put("say", say).put("memo", b.optString("memo", o.optString("memo")).trim())
                view(rep)
            }
            "note" -> note(rep, b.optString("text").trim(), b.optString("photo"))
            "approval" -> {
                o.put("approval", b.optString("approval").trim())
                JSONObject().put("ok", true).put("approvalDup", dup(rep))
            }
            "ocr" -> {
                val arr = b.optJSONArray("lines") ?: JSONArray()
                val read = Receipt.read((0 until arr.length()).map { arr.optString(it) })
                o.put("ocrState", if (read.length() > 0) "read" else "none")
                if (read.length() > 0) o.put("ocrRead", read)
                JSONObject().put("got", read.length())
            }
            else -> {
                if (b.optString("why").isBlank()) throw No(400, "needreason")
                reps.remove(o.getString("id"))
                JSONObject().put("ok", true)
            }
        }
    }

    /** 사장님 답장: 글 또는 사진(data URI). 한도를 넘으면 big / full / budget. */
    private fun note(rep: Rep, text: String, photo: String): JSONObject {
        if (text.isEmpty() && photo.isBlank()) throw No(400, "empty")
        val n = JSONObject().put("from", "owner").put("text", text).put("at", now())
        if (photo.isNotBlank()) {
            val (type, bytes) = dataUri(photo) ?: throw No(400, "badphoto")
            if (bytes.size > MAX_PHOTO_BYTES) throw No(413, "big")
            val notes = rep.o.getJSONArray("notes")
            val had = (0 until notes.length()).count {
                notes.getJSONObject(it).let { x -> x.optString("from") == "owner" && x.optJSONObject("att") != null }
            }
            if (had >= MAX_OWNER_ATT) throw No(409, "full")
            val used = reps.values.filter { it.shop === rep.shop }.sumOf { r -> r.files.values.sumOf { it.second.size.toLong() } }
            if (used + bytes.size > rep.shop.budget) throw No(429, "budget")
            n.put("att", JSONObject().put("kind", "photo").put("url", save(rep, "o", type, bytes)))
        }
        rep.o.getJSONArray("notes").put(n)
        return view(rep)
    }

    /** 파일은 그 접수의 가게 키로만 준다. */
    private fun file(ex: HttpExchange, sh: Shop, rest: String) {
        val f = synchronized(this) { mine(sh, rest.substringBefore('/')).files[rest.substringAfter('/')] } ?: throw No(404, "gone")
        ex.responseHeaders.set("content-type", f.first)
        ex.sendResponseHeaders(200, f.second.size.toLong())
        ex.responseBody.use { it.write(f.second) }
    }

    /** SSE: since 뒤의 접수부터 보내고, 새 접수가 올 때마다 보낸다. 닫히거나 stop() 까지 연다. */
    private fun stream(ex: HttpExchange, sh: Shop, since: String) {
        val q = LinkedBlockingQueue<String>()
        // 밀린 것을 고르는 일과 새 접수 받기를 한 자물쇠 안에서 해, 빠지거나 두 번 가는 것이 없다.
        val first = synchronized(this) { sh.streams.add(q); newer(sh, since).map { event(view(it)) } }
        try {
            ex.responseHeaders.set("content-type", "text/event-stream; charset=utf-8")
            ex.responseHeaders.set("cache-control", "no-cache")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            first.forEach { out.write(it.toByteArray()) }
            out.flush()
            while (running) {
                val ev = if (beatSec > 0) q.poll(beatSec.toLong(), TimeUnit.SECONDS) ?: ": beat\n" else q.take()
                out.write(ev.toByteArray()); out.flush()
            }
        } catch (_: Exception) {
            // 받는 쪽이 닫았거나 stop() 이 멈췄다.
        } finally {
            sh.streams.remove(q)
            runCatching { ex.close() }
        }
    }

    // ── 자료 ──

    private fun mine(sh: Shop, id: String?): Rep = reps[id]?.takeIf { it.shop === sh } ?: throw No(404, "gone")

    private fun newer(sh: Shop, since: String): List<Rep> =
        reps.values.filter { it.shop === sh && it.o.optString("gotAt") > since }.sortedBy { it.o.optString("gotAt") }

    /** 같은 승인번호를 가진 그 가게의 다른 접수 번호들 */
    private fun dup(rep: Rep): JSONArray {
        val a = rep.o.optString("approval")
        return JSONArray(if (a.isBlank()) emptyList<String>() else reps.values.filter {
            it !== rep && it.shop === rep.shop && it.o.optString("approval") == a
        }.map { it.o.optString("no") })
    }

    /** 앱이 읽는 모양: 저장 값 + 상태 이름·문장, 한 줄 요약, 사진 수, 중복 승인, 가게 이름, 손님 링크 */
    private fun view(rep: Rep): JSONObject {
        val o = JSONObject(rep.o.toString())
        val st = o.optString("state")
        val pump = o.optString("pumpNo").trim().removeSuffix("번")
        val line = listOf(o.optString("typeName"), if (pump.isBlank()) "" else "${pump}번 ${rep.shop.unit}".trim())
            .filter { it.isNotBlank() }.joinToString(" · ")
        return o.put("stateName", STATES[st]).put("stateSay", STATE_SAY[st] ?: "")
            .put("line", if (o.optBoolean("urgent")) "긴급 · $line" else line)
            .put("photoCount", o.getJSONArray("photos").length())
            .put("approvalDup", dup(rep)).put("shopName", rep.shop.name)
            .put("custUrl", "$url/c/${o.getString("id")}")
    }

    private fun event(v: JSONObject): String = "data: " + JSONObject().put("id", v.getString("id")).put("no", v.getString("no"))
        .put("line", v.getString("line")).put("urgent", v.getBoolean("urgent")).put("gotAt", v.getString("gotAt")) + "\n\n"

    private fun save(rep: Rep, prefix: String, type: String, bytes: ByteArray): String {
        val name = prefix + (rep.files.size + 1) + "." + type.substringAfter('/').replace("jpeg", "jpg")
        rep.files[name] = type to bytes
        return API + "file/" + rep.o.getString("id") + "/" + name
    }

    /** "data:image/jpeg;base64,..." → (종류, 바이트). 아니거나 깨졌으면 null. */
    private fun dataUri(s: String): Pair<String, ByteArray>? {
        val comma = s.indexOf(',')
        if (!s.startsWith("data:") || comma < 0 || !s.substring(0, comma).endsWith(";base64")) return null
        val bytes = try { Base64.getMimeDecoder().decode(s.substring(comma + 1)) } catch (_: IllegalArgumentException) { return null }
        return if (bytes.isEmpty()) null else s.substring(5, comma).removeSuffix(";base64").ifBlank { "application/octet-stream" } to bytes
    }

    /** 지금(UTC). 같은 밀리초에 두 번 불려도 늘 앞의 것보다 뒤다(since 비교가 빠뜨리지 않게). */
    private fun now(): String {
        lastMs = maxOf(System.currentTimeMillis(), lastMs + 1)
        return stamp(lastMs)
    }

    private fun stamp(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    private fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")

    private fun send(ex: HttpExchange, code: Int, body: Any) {
        val b = body.toString().toByteArray()
        ex.responseHeaders.set("content-type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }
}
