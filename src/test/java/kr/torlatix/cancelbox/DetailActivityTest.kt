/*
 * Drives DetailActivity under Robolectric against the in-process ShopServer test double. Each test
 * seeds reports with id(), opens the screen with open(), which waits until the fields text is
 * drawn, then clicks views. It checks both the screen (mostly ui.msg) and what server.report(id)
 * now holds. pick, reportVia and confirm answer the photo picker and dialogs, and png builds the
 * test images in memory.
 */
package kr.torlatix.cancelbox

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import shopserver.ShopServer

/** 접수 상세 화면: 대역 서버에 손님 접수를 넣고, 화면의 단추를 눌러, 화면과 서버가 가진 것을 본다. */
class DetailActivityTest : AppTest() {

    /**
     * Covers a fully seeded report: header, subtitle, field and retention text, images loaded
     * asynchronously, notes, chosen state, say and memo. The approval box stays hidden because the
     * report has no approval and no receipt.
     */
    @Test fun `상세 - 머리, 필드, 개인정보, 보관, 사진, 쪽지, 상태`() {
        useShop()
        val id = id("""{"typeName":"결제 오류","pumpNo":"3","urgent":true,"gotAt":"2024-05-01T14:22:33.000Z",
            "fields":{"pump":"3","when":"어제 저녁"},"fieldLabels":{"when":"언제"},"photoDays":7,"piiDays":30,
            "pii":{"name":"김손님","phone":"010-1234-5678"},"piiLabels":{"phone":"휴대폰"},"photos":["${uri(png(40, 20))}"],
            "state":"working","say":"확인 중입니다","memo":"CCTV 볼 것","notes":[{"text":"영수증 다시 보냈어요"},
            {"from":"owner","att":{"kind":"photo","data":"${uri(png(30, 10))}"}}]}""")
        // The 2300 ms duration appears in the notes as "▶ 음성 2.3초".
        server.addVoice(id, WAV, 2300)
        val a = open(id)
        assertEquals("🔴 긴급 · 접수 0001", a.ui.head.text.toString())
        assertTrue(a.ui.sub.text.startsWith("결제 오류 · 3번 주유기 · 2024-05-01 "))
        // Expected order: fields, then pii, a blank line, then the retention line. Keys missing
        // from fieldLabels or piiLabels ("pump", "name") still get Korean labels.
        assertEquals("주유기: 3\n언제: 어제 저녁\n성함: 김손님\n휴대폰: 010-1234-5678\n\n보관: 사진 7일 · 개인정보 30일",
            a.ui.fields.text.toString())
        // 접수 사진과 사장님 사진 쪽지는 서버에서 가져와 그린다.
        val imgs = { images(a.ui.photos) + images(a.ui.notes) }
        waitFor("사진") { imgs().all { it.drawable is BitmapDrawable } }
        // Widths 40 and 30 tell the report photo from the owner's photo note and show their order.
        assertEquals(listOf(40, 30), imgs().map { (it.drawable as BitmapDrawable).bitmap.width })
        assertTrue(texts(a.ui.notes).containsAll(listOf("영수증 다시 보냈어요", "▶ 음성 2.3초")))
        assertEquals("처리중", a.findViewById<RadioButton>(a.ui.states.checkedRadioButtonId).text.toString())
        assertEquals("확인 중입니다" to "CCTV 볼 것", a.ui.say.text.toString() to a.ui.memo.text.toString())
        assertEquals(View.GONE, a.ui.approvalBox.visibility)
    }

    /**
     * Checks the on-screen checks first: no state chosen, then a reject with a blank reason.
     * Neither sends anything, then a valid save follows.
     */
    @Test fun `상태 저장 - 고른 상태와 사유, 메모를 보낸다, 안 고름과 사유 없는 거절은 막는다`() {
        useShop()
        val id = id("""{"typeName":"결제 오류"}""")
        val a = open(id)
        a.ui.states.clearCheck() // 불러오기 전처럼 아무것도 고르지 않았다
        a.ui.save.performClick()
        assertEquals("처리 상태를 골라 주세요.", msg(a))
        (0 until 6).map { a.ui.states.getChildAt(it) as RadioButton }.first { it.text.startsWith("대상 아님") }.performClick()
        a.ui.say.setText("  ")
        a.ui.save.performClick()
        // 그 자리에서 거절한다(서버의 needreason 은 같은 검사라 화면에서 닿지 않는다).
        assertEquals(s(R.string.detail_need_reason), msg(a))
        assertTrue(a.ui.save.isEnabled)
        // The state is still "new", which shows the refused save never reached the server.
        assertEquals("new", server.report(id)!!.getString("state"))
        // Surrounding spaces are added on purpose; the server must receive both values trimmed.
        a.ui.say.setText(" 중복 접수입니다 ")
        a.ui.memo.setText(" 같은 손님 두 번째 ")
        a.ui.save.performClick()
        waitFor("저장") { msg(a) == s(R.string.detail_saved) && a.ui.save.isEnabled }
        val r = server.report(id)!!
        assertEquals(listOf("reject", "중복 접수입니다", "같은 손님 두 번째"), listOf("state", "say", "memo").map(r::getString))
        // A fresh activity reloads the memo from the server, not from the edited view.
        assertEquals("같은 손님 두 번째", open(id).ui.memo.text.toString())
    }

    @Test fun `답장 - 글과 줄인 JPEG 사진을 보낸다, 빈 글과 big, budget, full 은 안내`() {
        // The small 100_000 budget lets a noisy 400×400 photo fail on shop capacity.
        server.addShop("k-small", "작은주유소", "주유기", "작은", budget = 100_000)
        useShop("k-small", "작은주유소")
        val tiny = """{"from":"owner","att":{"kind":"photo","data":"${uri(png(8, 8))}"}}"""
        // Seeds MAX_OWNER_ATT - 1 tiny owner photos. Since the text reply lands at index 4, that
        // is four notes, so exactly one more photo fits by count.
        val id = id("""{"notes":[${List(ShopServer.MAX_OWNER_ATT - 1) { tiny }.joinToString(",")}]}""", "k-small")
        val notes = { server.report(id)!!.getJSONArray("notes") }
        val a = open(id)
        a.ui.send.performClick()
        assertEquals(s(R.string.detail_reply_empty), msg(a))
        a.ui.reply.setText("내일 환불해 드릴게요")
        a.ui.send.performClick()
        waitFor("글 답장") { done(a, R.string.detail_sent) }
        assertEquals("", a.ui.reply.text.toString())
        assertTrue(texts(a.ui.notes).contains("내일 환불해 드릴게요"))
        assertEquals("내일 환불해 드릴게요", notes().getJSONObject(4).getString("text"))
        // 서버는 big(한 장) → full(장 수) → budget(가게 용량) 순으로 본다.
        pick(a, png(1600, 1600, noise = true))
        waitFor("big") { done(a, R.string.detail_att_big) }
        pick(a, png(400, 400, noise = true))
        waitFor("budget") { done(a, R.string.detail_att_budget) }
        assertEquals(5, notes().length())
        // A plain white 3200×200 image is small as JPEG and is accepted. It arrives as 1600 px
        // wide, so the app shrinks it before sending.
        pick(a, png(3200, 200))
        waitFor("사진 답장") { done(a, R.string.detail_sent) }
        // Attachments need the shop key header, just as the app sends it.
        val h = URL(server.url + notes().getJSONObject(5).getJSONObject("att").getString("url")).openConnection()
        h.setRequestProperty("x-cb-key", "k-small")
        val jpeg = h.getInputStream().use { it.readBytes() }
        assertEquals("image/jpeg", h.contentType) // 서버는 data URI 의 종류로 둔다
        assertEquals(1600, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
        // Four seeded photos plus the new one fill the count limit.
        assertEquals(ShopServer.MAX_OWNER_ATT, images(a.ui.notes).size)
        // The next photo is refused as full, and the notes stay at six.
        pick(a, png(3200, 200))
        waitFor("full") { done(a, R.string.detail_att_full) }
        assertEquals(6, notes().length())
    }

    @Test @Config(shadows = [RecordingPlayer::class])
    fun `음성 - 서버 음성을 가게 키 헤더로 재생, 오류는 안내`() {
        useShop()
        val id = id("{}")
        val url = server.url + server.addVoice(id, WAV, 2300).getJSONArray("notes").getJSONObject(0)
            .getJSONObject("att").getString("url")
        val a = open(id)
        // Registers the URL with ShadowMediaPlayer so the shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(2300, 0))
        views(a.ui.notes).filterIsInstance<Button>().single { it.text == "▶ 음성 2.3초" }.performClick()
        idle()
        val p = RecordingPlayer.last!!
        assertEquals(DataSource.toDataSource(url), p.dataSource)
        assertEquals(mapOf("x-cb-key" to KEY), p.headers)
        assertEquals(ShadowMediaPlayer.State.STARTED, p.state)
        // A playback error must turn into the voice-failure message.
        p.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertEquals(s(R.string.detail_voice_fail), msg(a))
    }

    /**
     * Hyphens are stripped from the phone number. The body holds the shop name, report number, a
     * fixed line, the say text and a link of the form server.url/c/id.
     */
    @Test fun `문자 - 손님 번호와 본문으로 문자 앱을 연다, 번호 없음, 지운 연락처, 앱 없음은 안내`() {
        useShop()
        val id = id("""{"pii":{"phone":"010-1234-5678"},"say":"환불했습니다"}""")
        val a = open(id)
        a.ui.sms.performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO to "smsto:01012345678", i.action to i.dataString)
        assertEquals("[한빛주유소] 접수 0001\n접수가 들어왔습니다.\n환불했습니다\n\n자세히 보기: ${server.url}/c/$id",
            i.getStringExtra("sms_body"))
        assertEquals(s(R.string.detail_sms_opened), msg(a))
        // Makes startActivity fail when nothing resolves the intent, as on a device with no SMS
        // app.
        shadowOf(app).checkActivities(true) // 문자 앱이 없는 기기
        a.ui.sms.performClick()
        assertEquals(s(R.string.detail_sms_fail), msg(a))
        val none = open(id("{}"))
        none.ui.sms.performClick()
        assertEquals(s(R.string.detail_sms_no_phone), msg(none))
        val purged = open(id("""{"piiPurged":true}"""))
        assertTrue(purged.ui.fields.text.startsWith(s(R.string.detail_purged)))
        purged.ui.sms.performClick()
        assertEquals(s(R.string.detail_sms_purged), msg(purged))
    }

    /**
     * Both activities are opened while the server is still running, so b can later fail its purge
     * after server.stop().
     */
    @Test fun `신고 - 사유 고르고 확인하면 서버가 지우고 닫힌다, 실패는 단추를 되살린다`() {
        useShop()
        val id = id("""{"typeName":"장난"}""")
        val a = open(id)
        val b = open(id("{}"))
        // Reason index 1 must show the spam reason text in the confirm dialog.
        reportVia(a, 1)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(ask.findViewById<TextView>(android.R.id.message)!!.text.contains(s(R.string.detail_report_spam)))
        confirm()
        waitFor("신고") { a.isFinishing }
        assertNull(server.report(id))
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertFalse(a.ui.report.isEnabled) // 보내는 동안 잠근 단추는 성공하면 그대로
        server.stop()
        reportVia(b, 0); confirm()
        waitFor("신고 실패") { b.ui.report.isEnabled && msg(b) == s(R.string.detail_report_fail) }
    }

    @Test fun `승인번호 - 읽은 값과 중복을 보이고 저장한다, 실패는 안내`() {
        useShop()
        // This becomes report 0001 and the next one 0002. After 0002 is saved with the same
        // number, opening 0001 reports 0002 as a duplicate.
        val first = id("""{"approval":"30003000"}""")
        val id = id("""{"photos":["${uri(png(20, 20))}"],"receiptShot":0,"ocrState":"read",
            "ocrRead":{"approval":"12345678","amount":12500,"date":"2024-05-01","card":"신한카드"}}""")
        val a = open(id)
        assertEquals(View.VISIBLE, a.ui.approvalBox.visibility)
        assertEquals("12345678", a.ui.approval.text.toString())
        // The amount 12500 is shown with a thousands separator as "12,500원".
        assertEquals(s(R.string.detail_approval_read) + "\n" + s(R.string.detail_approval_more) +
            " 금액 12,500원 · 날짜 2024-05-01 · 카드 신한카드", a.ui.approvalSay.text.toString())
        // Surrounding spaces must be trimmed before saving.
        a.ui.approval.setText(" 30003000 ")
        a.ui.approvalSave.performClick()
        waitFor("승인번호 저장") { msg(a) == s(R.string.detail_approval_saved) }
        assertEquals("30003000", server.report(id)!!.getString("approval"))
        val b = open(first) // 영수증 없이 번호만 있어도 칸을 보이고, 같은 번호를 가진 0002 를 알린다
        assertEquals("30003000", b.ui.approval.text.toString())
        assertEquals(s(R.string.detail_approval_dup, "0002"), b.ui.approvalSay.text.toString())
        // With the server down, saveApproval gets no result and shows its fixed failure text.
        server.stop()
        b.ui.approvalSave.performClick()
        waitFor("저장 실패") { msg(b) == "적어 두지 못했습니다." }
    }

    /**
     * receipt.png goes through the on-device reader on first view, and the server fills ocrRead. A
     * plain white image leads to the "none" message and no ocrRead.
     */
    @Test fun `영수증 읽기 - 처음 볼 때 읽어 서버가 값을 뽑고 다시 그린다, 글자 없으면 안내`() {
        useShop()
        val id = id("{}")
        server.addPhoto(id, javaClass.getResource("/receipt.png")!!.readBytes(), receipt = true)
        val blank = id("{}")
        server.addPhoto(blank, png(400, 160), receipt = true)
        val a = open(id)
        waitFor("영수증 읽기") { a.ui.approvalSay.text.startsWith(s(R.string.detail_approval_read)) }
        val read = server.report(id)!!.getJSONObject("ocrRead")
        assertEquals(listOf<Any>("12345678", 12500L, "신한카드"),
            listOf(read.getString("approval"), read.getLong("amount"), read.getString("card")))
        assertEquals("12345678", a.ui.approval.text.toString())
        val b = open(blank)
        waitFor("빈 영수증") { b.ui.approvalSay.text.toString() == s(R.string.detail_approval_none) }
        assertTrue(server.report(blank)!!.isNull("ocrRead"))
    }

    /** MediaPlayer 대역이 버리는 헤더까지 적어 둔다. */
    @Implements(MediaPlayer::class)
    class RecordingPlayer : ShadowMediaPlayer() {
        /**
         * The shadow normally drops these headers. last is static so the test can reach the player
         * the activity created.
         */
        var headers: Map<String, String>? = null
        @Implementation
        override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
            this.headers = headers; last = this
            super.setDataSource(context, uri, headers)
        }
        companion object { var last: RecordingPlayer? = null }
    }

    private fun id(json: String, key: String = KEY) = report(json, key).getString("id")
    private fun open(id: String): DetailActivity {
        val a = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(app, DetailActivity::class.java).putExtra("id", id)).setup().get()
        // Reaching this point means the load finished.
        waitFor("접수 $id 불러오기") { a.ui.fields.text.isNotEmpty() } // 그리면 보관 줄은 늘 있다
        return a
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun s(res: Int, vararg x: Any): String = app.getString(res, *x)
    private fun msg(a: DetailActivity) = a.ui.msg.text.toString()
    /**
     * Waits for both the re-enabled photo button and the message, so a check cannot pass while the
     * request is still in flight.
     */
    private fun done(a: DetailActivity, res: Int) = a.ui.sendPhoto.isEnabled && msg(a) == s(res)
    private fun images(v: View) = views(v).filterIsInstance<ImageView>()
    /**
     * Preorder walk that includes v itself.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** 사진 고르기: 앱이 띄운 GetContent 요청에, 캐시에 둔 PNG 파일로 답한다. */
    private fun pick(a: DetailActivity, bytes: ByteArray) {
        // The picked file lives in cacheDir and is returned as a file Uri in the GetContent
        // result.
        val f = File.createTempFile("pick", ".png", app.cacheDir).apply { writeBytes(bytes) }
        a.ui.sendPhoto.performClick()
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    private fun reportVia(a: DetailActivity, reason: Int) {
        a.ui.report.performClick(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, reason, 0); idle()
    }
    /**
     * Presses the positive button of the newest dialog, which is the confirm step after reportVia
     * picks a reason.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * Bytes stored as the voice attachment. Playback duration for the shadow player is given
     * separately through addMediaInfo.
     */
    private val WAV = "RIFF\u0000\u0000\u0000\u0000WAVEfmt ".toByteArray(Charsets.ISO_8859_1)
    private fun uri(png: ByteArray) = "data:image/png;base64," + Base64.getEncoder().encodeToString(png)

    /** 흰 PNG(noise 면 JPEG 로도 잘 안 줄어드는 잡음). */
    private fun png(w: Int, h: Int, noise: Boolean = false): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        // A fixed seed of 7 gives the same noise every run, so the big and budget outcomes repeat.
        val rnd = Random(7)
        // The bound 0x1000000 covers every 24-bit RGB value; without noise every pixel is white.
        for (y in 0 until h) for (x in 0 until w) img.setRGB(x, y, if (noise) rnd.nextInt(0x1000000) else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
