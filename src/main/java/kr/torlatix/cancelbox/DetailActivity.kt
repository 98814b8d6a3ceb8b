/*
 * Shows one received case in detail and lets the owner act on it. onCreate reads the case id from
 * the intent, builds one radio button per entry of states, wires the buttons and calls load. load
 * fetches the case off the main thread, keeps it in current and hands it to render, which fills
 * every panel, including the approval box and the note thread. Each action (saving a state,
 * replying with text or a photo, saving an approval number, reporting) runs its request on the IO
 * dispatcher and then updates the screen on the main thread. Replies and photos store the returned
 * case and render it again; a saved state only replaces current. sendSms and askReport read
 * current, so they can't proceed until a load has succeeded.
 */
package kr.torlatix.cancelbox

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.torlatix.cancelbox.databinding.ActivityDetailBinding
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * 접수 한 건의 상세 화면. 들어온 정보를 보여 주고 상태를 고른다.
 */
class DetailActivity : AppCompatActivity() {

    /**
     * Set in onCreate before anything else runs; every method here reaches its views through it.
     */
    lateinit var ui: ActivityDetailBinding
    /**
     * Case id from the "id" intent extra, empty when the extra is missing; askReport uses the id
     * inside the loaded case instead.
     */
    var id = ""
    /**
     * Last case the server returned, null until load succeeds. A successful reply, photo or state
     * save replaces it.
     */
    private var current: JSONObject? = null

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires; a
     * cancelled pick gives a null uri and nothing is sent.
     */
    private val pickPhoto: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) sendPhoto(uri) }

    // 처리 상태: 서버에 보내는 값과 화면에 보이는 이름
    private val states = listOf(
        "new" to "접수됨",
        "seen" to "확인함",
        "working" to "처리중",
        "needmore" to "자료 요청 (사진을 더 받는다)",
        "done" to "완료",
        "reject" to "대상 아님 (사유를 꼭 적는다)"
    )

    /**
     * At most one voice clip plays at a time: playVoice releases the old player first, and
     * completion, error and onDestroy all release and clear it.
     */
    private var player: MediaPlayer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ActivityDetailBinding.inflate(layoutInflater)
        setContentView(ui.root)
        padForSystemBars(this, ui.root)
        id = intent.getStringExtra("id") ?: ""

        // 매장 키가 함께 넘어오면 그 매장을 고른다.
        intent.getStringExtra("shopKey")?.let { if (it.isNotBlank()) Shops.select(this, it) }

        // The radio id is 1000 plus the list index and the tag is the server value; render finds a
        // button by that id and save reads the tag back, so both depend on this order. Inside
        // apply, id is the button's view id, not the activity field.
        for ((i, s) in states.withIndex()) {
            val rb = RadioButton(this).apply {
                id = 1000 + i
                text = s.second
                tag = s.first
            }
            ui.states.addView(rb)
        }

        ui.save.setOnClickListener { save() }
        ui.sms.setOnClickListener { sendSms() }
        ui.report.setOnClickListener { askReport() }
        ui.send.setOnClickListener { sendText() }
        ui.sendPhoto.setOnClickListener { pickPhoto.launch("image/*") }

        load()
    }

    private fun load() {
        // Only the request runs on the IO dispatcher. If loadItem throws, only the error message
        // is shown, and current and the screen keep their previous state.
        CoroutineScope(Dispatchers.Main).launch {
            runCatching { withContext(Dispatchers.IO) { loadItem() } }
                .onSuccess { current = it; render(it) }
                .onFailure { ui.msg.text = "가져오지 못했습니다." }
        }
    }

    private fun render(item: JSONObject) {
        // The plain header is written first and overwritten below for urgent cases, so these two
        // steps must stay in this order.
        ui.head.text = "접수 ${item.optString("no")}"

        ui.sub.text = buildString {
            append(item.optString("typeName"))
            val pump = item.optString("pumpNo")
            // The pump number and unit are appended only when pumpNo is not blank.
            if (pump.isNotBlank()) append(" · ").append(pump).append("번 ").append(Prefs.unit(this@DetailActivity))
            // take(16) keeps the date and minutes of an ISO-style timestamp, so
            // "YYYY-MM-DDTHH:MM:SS" becomes "YYYY-MM-DD HH:MM".
            append(" · ").append(item.optString("gotAt").take(16).replace("T", " "))
        }
        if (item.optBoolean("urgent")) {
            ui.head.setTextColor(ContextCompat.getColor(this, R.color.coral))
            ui.head.text = "🔴 긴급 · 접수 ${item.optString("no")}"
        }

        // 입력값과 개인정보. 라벨이 없으면 기본 이름을 쓴다.
        val fields = buildString {
            val u = item.optJSONObject("fields")
            val labels = item.optJSONObject("fieldLabels")
            if (u != null) for (k in u.keys()) {
                // A missing or blank label in fieldLabels falls back to a fixed name for the keys
                // pump, when and memo, and to the raw key for any other.
                val l = labels?.optString(k).orEmpty().ifBlank { when (k) {
                    "pump" -> Prefs.unit(this@DetailActivity); "when" -> "발생 시각"; "memo" -> "내용"
                    else -> k } }
                append("$l: ${u.optString(k)}\n")
            }
            val pii = item.optJSONObject("pii")
            // Personal data is listed the same way from pii with piiLabels. When pii is absent and
            // piiPurged is set, a purged notice stands in; with neither, nothing is added.
            if (pii != null) {
                val pl = item.optJSONObject("piiLabels")
                for (k in pii.keys()) {
                    val l = pl?.optString(k).orEmpty().ifBlank { when (k) {
                        "name" -> "성함"; "carNo" -> "차량번호"; "phone" -> "연락처"; else -> k } }
                    append("$l: ${pii.optString(k)}\n")
                }
            } else if (item.optBoolean("piiPurged")) {
                append(getString(R.string.detail_purged)).append('\n')
            }
            // Missing retention days show as 0, since optInt defaults to 0.
            append("\n보관: 사진 ${item.optInt("photoDays")}일 · 개인정보 ${item.optInt("piiDays")}일")
        }
        // trim drops the trailing newline left by the last field line.
        ui.fields.text = fields.trim()

        // The photo list is rebuilt on every render so repeated renders don't stack images.
        ui.photos.removeAllViews()
        val photos = item.optJSONArray("photos")
        if (photos == null || photos.length() == 0) {
            ui.photos.addView(TextView(this).apply {
                text = "사진 없음"; setTextColor(ContextCompat.getColor(this@DetailActivity, R.color.muted))
            })
        } else {
            for (i in 0 until photos.length()) {
                // Each entry is passed as-is to renderImage in its own coroutine, so the empty
                // views appear at once and fill in later.
                val body = photos.optString(i)
                val img = ImageView(this).apply {
                    layoutParams = ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = 14 }
                    adjustViewBounds = true
                }
                ui.photos.addView(img)
                CoroutineScope(Dispatchers.Main).launch { renderImage(img, body) }
            }
        }

        renderApproval(item)

        val st = item.optString("state")
        // Checks the button whose server value matches state; an unknown or empty state leaves the
        // group as it was.
        for ((i, s) in states.withIndex()) if (s.first == st) ui.states.findViewById<RadioButton?>(1000 + i)?.isChecked = true
        ui.say.setText(item.optString("say"))
        ui.memo.setText(item.optString("memo"))
        renderNotes(item.optJSONArray("notes"))
    }

    /**
     * 영수증 승인번호 칸. 저장된 번호도 영수증 사진도 없으면 숨긴다.
     */
    private fun renderApproval(item: JSONObject) {
        val saved = item.optString("approval")
        val read = item.optJSONObject("ocrRead")
        val shot = item.optInt("receiptShot", -1)
        // The box is hidden only when there is no receipt photo index (receiptShot defaults to -1)
        // and no saved number.
        if (shot < 0 && saved.isBlank()) { ui.approvalBox.visibility = View.GONE; return }
        ui.approvalBox.visibility = View.VISIBLE

        // A saved number wins, then the number read from the receipt, then an empty field.
        ui.approval.setText(saved.ifBlank { read?.optString("approval") ?: "" })

        val say = mutableListOf<String>()

        // 같은 승인번호가 다른 접수에도 있으면 알린다.
        val dup = item.optJSONArray("approvalDup")
        if (dup != null && dup.length() > 0) {
            // Duplicate case numbers are joined with " · ", so ["12","15"] gives "12 · 15".
            val nos = (0 until dup.length()).joinToString(" · ") { i -> dup.optString(i) }
            say.add(getString(R.string.detail_approval_dup, nos))
        }

        // 저장된 번호가 없으면 영수증에서 읽은 값을 보여 준다.
        if (saved.isBlank() && read != null) {
            say.add(getString(R.string.detail_approval_read))
            val parts = mutableListOf<String>()
            // isNull keeps absent or JSON-null fields out. The amount is grouped for Korea, so
            // 12000 shows as "12,000".
            if (!read.isNull("amount")) parts.add("금액 ${String.format(Locale.KOREA, "%,d", read.optLong("amount"))}원")
            if (!read.isNull("date") && read.optString("date").isNotBlank()) parts.add("날짜 ${read.optString("date")}")
            if (!read.isNull("card") && read.optString("card").isNotBlank()) parts.add("카드 ${read.optString("card")}")
            if (parts.isNotEmpty()) say.add(getString(R.string.detail_approval_more) + " " + parts.joinToString(" · "))
        }

        // Lines are joined with the platform line separator, and the text is hidden when there is
        // nothing to say.
        ui.approvalSay.text = say.joinToString(System.lineSeparator())
        ui.approvalSay.visibility = if (say.isEmpty()) View.GONE else View.VISIBLE

        // The listener is set again on each render. The trimmed text goes to saveApproval as
        // typed, even when empty.
        ui.approvalSave.setOnClickListener {
            val v = ui.approval.text.toString().trim()
            CoroutineScope(Dispatchers.Main).launch { saveApproval(v) }
        }

        // 승인번호가 없고 아직 읽지 않은 영수증이면 이 화면에서 한 번만 읽어 본다.
        if (!ocrTried && shot >= 0 && saved.isBlank() && read == null) {
            val st = item.optString("ocrState")
            if (st.isBlank()) { ocrTried = true; readReceipt(item, shot) }
        }
    }

    /**
     * Set before readReceipt starts and never cleared, so a read that fails is not repeated while
     * this screen lives.
     */
    private var ocrTried = false
    private fun readReceipt(item: JSONObject, shot: Int) {
        // Returns quietly when there are no photos or the receipt index is past the end.
        val photos = item.optJSONArray("photos") ?: return
        if (shot >= photos.length()) return
        val body = photos.optString(shot)
        ui.approvalSay.text = getString(R.string.detail_approval_reading)
        ui.approvalSay.visibility = View.VISIBLE

        CoroutineScope(Dispatchers.Main).launch {
            // 사진을 가져오지 못하면 그만둔다.
            val bmp = withContext(Dispatchers.IO) { loadReceiptBitmap(body) } ?: return@launch
            // Ocr.lines is called from the main-thread coroutine; an empty result ends the attempt
            // with the "none" message.
            val lines = Ocr.lines(bmp)
            if (lines.isEmpty()) {
                ui.approvalSay.text = getString(R.string.detail_approval_none)
                return@launch
            }
            val out = withContext(Dispatchers.IO) { readOcrLines(lines) }
            // When the reply reports got above 0, the whole case is reloaded so render shows the
            // stored value. A null reply or got of 0 counts as nothing read.
            if ((out?.optInt("got") ?: 0) > 0) load()
            else ui.approvalSay.text = getString(R.string.detail_approval_none)
        }
    }

    // 손님 쪽지는 왼쪽, 사장님 답장은 오른쪽에 쌓인다.
    private fun renderNotes(arr: JSONArray?) {
        ui.notes.removeAllViews()
        if (arr == null || arr.length() == 0) {
            ui.notes.addView(TextView(this).apply {
                text = getString(R.string.detail_no_notes)
                setTextColor(ContextCompat.getColor(this@DetailActivity, R.color.muted)); textSize = 17f
            })
            return
        }
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped.
            val n = arr.optJSONObject(i) ?: continue
            // Only from == "owner" aligns to the right; any other value, including a missing one,
            // aligns left.
            val mine = n.optString("from") == "owner"
            val text = n.optString("text")
            val att = n.optJSONObject("att")
            val align = if (mine) Gravity.END else Gravity.START

            val bubble = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(14), dp(14), dp(14), dp(14))
                background = ContextCompat.getDrawable(this@DetailActivity, R.drawable.bg_card)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(6); bottomMargin = dp(2); gravity = align }
            }
            if (text.isNotEmpty()) {
                bubble.addView(TextView(this).apply {
                    this.text = text; setTextColor(ContextCompat.getColor(this@DetailActivity, R.color.ink)); textSize = 18f
                })
            }
            if (att != null) {
                val url = att.optString("url"); val kind = att.optString("kind")
                if (kind == "photo") {
                    val img = ImageView(this).apply { adjustViewBounds = true; maxHeight = dp(220) }
                    bubble.addView(img)
                    // The image view is added at once and filled by renderNoteImage only when a
                    // url exists.
                    if (url.isNotEmpty()) CoroutineScope(Dispatchers.Main).launch { renderNoteImage(img, url) }
                } else if (kind == "voice") {
                    // The ms value is shown divided by 1000.0, so 2500 becomes 2.5. Zero or a
                    // missing value uses the label without a length.
                    val sec = att.optInt("ms")
                    bubble.addView(Button(this).apply {
                        this.text = if (sec <= 0) getString(R.string.detail_play_voice)
                            else getString(R.string.detail_play_voice_sec, sec / 1000.0)
                        // Tapping with an empty url does nothing.
                        setOnClickListener { if (url.isNotEmpty()) playVoice(url) }
                    })
                }
            }
            // A note with no text and no photo or voice attachment adds nothing, not even its
            // time.
            if (bubble.childCount == 0) continue
            ui.notes.addView(bubble)
            // 말풍선 아래에 시각(시:분)을 작게 적는다.
            val at = n.optString("at")
            // Characters 11 to 15 are HH:MM of an ISO-style timestamp; shorter strings get no time
            // line.
            if (at.length >= 16) ui.notes.addView(TextView(this).apply {
                this.text = at.substring(11, 16); setTextColor(ContextCompat.getColor(this@DetailActivity, R.color.muted)); textSize = 15f
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(6); gravity = align }
            })
        }
    }

    /**
     * Scales by display density and truncates, so 14 at density 2.75 gives 38 pixels.
     */
    private fun dp(x: Int) = (x * resources.displayMetrics.density).toInt()

    /**
     * 손님 번호로 문자 앱을 열어 준다. 실제로 보내는 건 사장님이 한다.
     */
    private fun sendSms() {
        val item = current
        if (item == null) { ui.msg.text = getString(R.string.detail_send_fail); return }
        // A missing pii object and a missing phone both end as an empty string.
        val phone = item.optJSONObject("pii")?.optString("phone").orEmpty().trim()
        if (phone.isEmpty()) {
            ui.msg.setTextColor(ContextCompat.getColor(this, R.color.coral))
            // The message tells a purged record apart from one that never had a phone.
            ui.msg.text = getString(if (item.optBoolean("piiPurged")) R.string.detail_sms_purged else R.string.detail_sms_no_phone)
            return
        }
        try {
            // The number goes through SmsText.dial and the body through SmsText.body; only the
            // compose screen opens, and nothing is sent from here.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + SmsText.dial(phone)))
            intent.putExtra("sms_body", SmsText.body(item))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            ok(getString(R.string.detail_sms_opened))
        } catch (_: Exception) {
            // 받아 줄 앱이 하나도 없는 기종도 있다.
            ui.msg.setTextColor(ContextCompat.getColor(this, R.color.coral))
            ui.msg.text = getString(R.string.detail_sms_fail)
        }
    }

    /** 사장님이 쓴 쪽지를 보낸다. */
    private fun sendText() {
        val text = ui.reply.text.toString().trim()
        // A blank reply stops before any request.
        if (text.isEmpty()) { ui.msg.text = getString(R.string.detail_reply_empty); return }
        // busy disables both send buttons so a reply and a photo can't overlap; finally turns them
        // back on after success or failure.
        busy(true, getString(R.string.detail_sending))
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val out = withContext(Dispatchers.IO) { postReply(text) }
                // The box is cleared only after the server accepts the reply, so a failed send
                // keeps the text.
                ui.reply.setText("")
                current = out
                render(out)
                ok(getString(R.string.detail_sent))
            } catch (e: Exception) {
                fail(e)
            } finally {
                busy(false, null)
            }
        }
    }

    /** 고른 사진을 줄여서 보낸다. */
    private fun sendPhoto(uri: Uri) {
        busy(true, getString(R.string.detail_sending))
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The photo is read and shrunk off the main thread. Null means unreadable and
                // stops before any upload, while finally still re-enables the buttons.
                val picked = withContext(Dispatchers.IO) { asDataUri(uri) }
                if (picked == null) {
                    ui.msg.setTextColor(ContextCompat.getColor(this@DetailActivity, R.color.coral))
                    ui.msg.text = getString(R.string.detail_photo_read_fail)
                    return@launch
                }
                val out = withContext(Dispatchers.IO) { postPhoto(picked) }
                current = out
                render(out)
                ok(getString(R.string.detail_sent))
            } catch (e: Exception) {
                fail(e)
            } finally {
                busy(false, null)
            }
        }
    }

    /**
     * 사진을 가로 1600 이하로 줄여 JPEG data URI로 만든다. 읽지 못하면 null.
     */
    fun asDataUri(uri: Uri): String? {
        return try {
            val input = contentResolver.openInputStream(uri) ?: return null
            val buf = input.use { it.readBytes() }
            if (buf.isEmpty()) return null

            // This first pass decodes only the size, so the sample size is chosen without holding
            // the full image in memory.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(buf, 0, buf.size, opts)
            var sample = 1
            // The sample doubles until width divided by it is 1600 or less: 4000 wide goes 1, 2, 4
            // and decodes about 1000 wide, while 1600 or narrower stays at 1. If the size can't be
            // read, outWidth is -1 and the loop doesn't run.
            while (opts.outWidth / sample > 1600) sample *= 2
            val bmp = BitmapFactory.decodeByteArray(buf, 0, buf.size,
                    BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
            val out = ByteArrayOutputStream()
            // Compresses at JPEG quality 82; NO_WRAP below keeps the base64 on one line inside the
            // data URI.
            bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
            "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } catch (_: Exception) { null }
    }

    /** 쪽지에 붙은 음성을 재생한다. 현재 매장의 키를 헤더로 붙인다. */
    private fun playVoice(url: String) {
        // Any clip still playing is stopped and released before a new one starts.
        player?.release(); player = null
        try {
            val key = Shops.current(this)?.key
            // Without a current shop, the header is sent with an empty value.
            val extra = mapOf("x-cb-key" to (key ?: ""))
            player = MediaPlayer().apply {
                // The url is appended straight to the server base from Prefs with no separator
                // added.
                setDataSource(this@DetailActivity, Uri.parse(Prefs.server(this@DetailActivity) + url), extra)
                // prepareAsync returns at once; playback starts only in this callback.
                setOnPreparedListener { it.start() }
                setOnCompletionListener { it.release(); player = null }
                setOnErrorListener { _, _, _ -> ui.msg.setTextColor(ContextCompat.getColor(this@DetailActivity, R.color.coral))
                    // Returning true marks the error as handled, so the completion listener is not
                    // also called.
                    ui.msg.text = getString(R.string.detail_voice_fail); player?.release(); player = null; true }
                prepareAsync()
            }
        } catch (_: Exception) {
            ui.msg.setTextColor(ContextCompat.getColor(this, R.color.coral))
            ui.msg.text = getString(R.string.detail_voice_fail)
        }
    }

    /**
     * Releases any playing clip so the player does not outlive the screen.
     */
    override fun onDestroy() { super.onDestroy(); player?.release(); player = null }

    /**
     * 악용 신고 — 사유를 골라 확인을 받은 뒤 보낸다.
     */
    private fun askReport() {
        // A report needs a loaded case with a non-blank id.
        val item = current ?: return
        val id = item.optString("id")
        if (id.isBlank()) return
        val reasons = listOf(
            "abuse" to getString(R.string.detail_report_abuse),
            "spam" to getString(R.string.detail_report_spam),
            "wrong" to getString(R.string.detail_report_wrong),
            "done" to getString(R.string.detail_report_done)
        )
        // Picking a reason opens a second dialog, so nothing is sent until the owner confirms.
        AlertDialog.Builder(this)
            .setTitle(R.string.detail_report_pick)
            .setItems(reasons.map { it.second }.toTypedArray()) { _, which ->
                confirmReport(id, reasons[which].first, reasons[which].second)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmReport(id: String, reason: String, label: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.detail_report_title)
            .setMessage(getString(R.string.detail_report_body, label))
            .setPositiveButton(R.string.detail_report) { _, _ -> doReport(id, reason) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun doReport(id: String, reason: String) {
        // The report button stays off on success because the screen closes; on failure it and the
        // send buttons are turned back on.
        ui.report.isEnabled = false
        busy(true, getString(R.string.detail_report))
        CoroutineScope(Dispatchers.Main).launch {
            try {
                withContext(Dispatchers.IO) { purgeReport(id, reason) }
                ok(getString(R.string.detail_report_ok))
                // 결과를 알리고 화면을 닫는다.
                setResult(RESULT_OK)
                finish()
            } catch (_: Exception) {
                ui.report.isEnabled = true
                busy(false, null)
                ui.msg.setTextColor(ContextCompat.getColor(this@DetailActivity, R.color.coral))
                ui.msg.text = getString(R.string.detail_report_fail)
            }
        }
    }

    private fun busy(on: Boolean, hint: String?) {
        // Only the two send buttons are toggled; save and report manage their own state.
        ui.send.isEnabled = !on; ui.sendPhoto.isEnabled = !on
        if (hint != null) { ui.msg.setTextColor(ContextCompat.getColor(this, R.color.muted)); ui.msg.text = hint }
    }
    private fun ok(s: String) { ui.msg.setTextColor(ContextCompat.getColor(this, R.color.teal)); ui.msg.text = s }
    private fun fail(e: Exception) {
        ui.msg.setTextColor(ContextCompat.getColor(this, R.color.coral))
        // 서버가 준 사유에 맞춰 안내한다.
        val c = (e as? Api.Fail)?.message.orEmpty()
        ui.msg.text = when {
            c.contains("big") -> getString(R.string.detail_att_big)
            c.contains("full") -> getString(R.string.detail_att_full)
            c.contains("budget") -> getString(R.string.detail_att_budget)
            else -> getString(R.string.detail_send_fail)
        }
    }

    private fun save() {
        val checked = ui.states.checkedRadioButtonId
        // With nothing checked the id is -1, and every button id here is at least 1000, so a value
        // of 0 or less means nothing was picked.
        if (checked <= 0) { ui.msg.text = "처리 상태를 골라 주세요."; return }
        val state = ui.states.findViewById<RadioButton>(checked).tag as String
        val say = ui.say.text.toString().trim()
        // A reject needs a reason here as well; the server's "needreason" reply is handled in
        // onFailure below.
        if (state == "reject" && say.isBlank()) {
            ui.msg.text = getString(R.string.detail_need_reason)
            ui.say.requestFocus(); return
        }
        ui.save.isEnabled = false; ui.msg.text = "저장하는 중..."
        CoroutineScope(Dispatchers.Main).launch {
            runCatching { withContext(Dispatchers.IO) { saveItem(state, say) } }
                .onSuccess {
                    // current is replaced but the screen is not rendered again, so the inputs keep
                    // what was typed.
                    current = it
                    ui.msg.setTextColor(ContextCompat.getColor(this@DetailActivity, R.color.teal)); ui.msg.text = getString(R.string.detail_saved)
                }
                .onFailure {
                    ui.msg.setTextColor(ContextCompat.getColor(this@DetailActivity, R.color.coral))
                    ui.msg.text = if ((it as? Api.Fail)?.message?.contains("needreason") == true)
                        getString(R.string.detail_need_reason) else "저장하지 못했습니다."
                }
            // Runs after either outcome, turning save back on.
            ui.save.isEnabled = true
        }
    }

}
