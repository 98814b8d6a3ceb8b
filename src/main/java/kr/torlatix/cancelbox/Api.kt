package kr.torlatix.cancelbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * 가게 서버의 /api/cb/app/ 와 주고받는다. 가게 키는 x-cb-key 헤더로 싣는다(따로 주지 않으면 현재 가게 키).
 * 2xx 가 아닌 답은 Fail 로 던진다. 메시지는 서버가 준 사유 낱말({"error":"needreason"} 의 needreason).
 */
object Api {
    /** 서버가 거절한 요청. code 는 HTTP 상태(401 = 키가 틀림), message 는 사유 낱말. */
    class Fail(val code: Int, message: String) : Exception(message)

    /** 키 확인 → {name, unit, shop} */
    fun hello(c: Context, key: String): JSONObject = JSONObject(ask(c, "hello", null, key))

    /** 현재 가게의 접수 전부(오래된 것부터). */
    fun list(c: Context): JSONArray = list(c, null, Prefs.key(c))

    /** since 보다 늦게 들어온 접수(오래된 것부터). since 가 비면 전부. */
    fun list(c: Context, since: String?, key: String): JSONArray =
        JSONArray(ask(c, if (since.isNullOrBlank()) "list" else "list?since=" + Uri.encode(since), null, key))

    /** 접수 한 건 */
    fun item(c: Context, id: String): JSONObject = JSONObject(ask(c, "item?id=" + Uri.encode(id)))

    /** 서버 기준 주소(rel)의 사진. 어떤 실패든 null. */
    fun photo(c: Context, rel: String): Bitmap? =
        try { call(c, rel, null, Prefs.key(c)) { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }

    /** 승인번호 저장 → {ok, approvalDup} */
    fun setApproval(c: Context, id: String, v: String): JSONObject =
        JSONObject(ask(c, "approval", JSONObject().put("id", id).put("approval", v)))

    /** 영수증에서 읽은 줄들을 보내 값을 뽑게 한다 → {got: 찾은 값 수} */
    fun ocrLines(c: Context, id: String, lines: List<String>): JSONObject =
        JSONObject(ask(c, "ocr", JSONObject().put("id", id).put("lines", JSONArray(lines))))

    /** 악용 신고로 접수를 지운다. 거절되면 Fail. */
    fun purge(c: Context, id: String, why: String): Boolean =
        JSONObject(ask(c, "purge", JSONObject().put("id", id).put("why", why))).optBoolean("ok")

    /** 처리 상태, 손님에게 보낼 말과 가게 메모 저장 → 서버가 지금 가진 접수 */
    fun setState(c: Context, id: String, state: String, say: String, memo: String): JSONObject =
        JSONObject(ask(c, "state", JSONObject().put("id", id).put("state", state).put("say", say).put("memo", memo)))

    /** 사장님 글 답장 → 서버가 지금 가진 접수 */
    fun note(c: Context, id: String, text: String): JSONObject =
        JSONObject(ask(c, "note", JSONObject().put("id", id).put("text", text)))

    /** 사장님 사진 답장(data:image/jpeg;base64,...) → 서버가 지금 가진 접수 */
    fun notePhoto(c: Context, id: String, dataUri: String): JSONObject =
        JSONObject(ask(c, "note", JSONObject().put("id", id).put("photo", dataUri)))

    private fun ask(c: Context, path: String, body: JSONObject? = null, key: String = Prefs.key(c)): String =
        call(c, "/api/cb/app/$path", body, key) { s -> s.bufferedReader().use { it.readText() } }

    /** 요청 하나. body 가 있으면 JSON POST, 없으면 GET. 2xx 면 본문을 read 에 넘긴다. */
    private fun <T> call(c: Context, path: String, body: JSONObject?, key: String, read: (InputStream) -> T): T {
        var h: HttpURLConnection? = null
        try {
            h = (URL(Prefs.server(c) + path).openConnection() as HttpURLConnection).apply {
                requestMethod = if (body == null) "GET" else "POST"
                connectTimeout = 8000; readTimeout = 8000
                setRequestProperty("x-cb-key", key)
            }
            if (body != null) {
                h.doOutput = true
                h.setRequestProperty("content-type", "application/json; charset=utf-8")
                h.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = h.responseCode
            if (code !in 200..299) {
                // 오류 본문 {"error":"사유"} 를 못 읽으면 상태 번호만 남긴다.
                val why = runCatching {
                    JSONObject(h.errorStream.bufferedReader().use { it.readText() }).optString("error")
                }.getOrNull().orEmpty()
                throw Fail(code, why.ifBlank { "HTTP $code" })
            }
            return h.inputStream.use(read)
        } finally {
            h?.disconnect()
        }
    }
}
