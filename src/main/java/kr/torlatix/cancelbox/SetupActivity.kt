package kr.torlatix.cancelbox

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.torlatix.cancelbox.databinding.ActivitySetupBinding

/**
 * Screen that checks a shop key against the server, stores the shop and starts background
 * receiving.
 */
class SetupActivity : AppCompatActivity() {

    private lateinit var ui: ActivitySetupBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(ui.root)
        padForSystemBars(this, ui.root)

        ui.server.setText(Prefs.server(this))
        // 등록된 가게가 하나도 없을 때만 저장된 키를 채워 두고, 이미 있으면 키칸을 비워 둔다.
        ui.key.setText(if (Shops.all(this).isEmpty()) Prefs.key(this) else "")

        // 가게 계정: 앱에서 폼을 만들지 않고 서버의 가입/로그인 화면을 브라우저로 연다.
        ui.acctSignup.setOnClickListener { openWeb("/signup") }
        ui.acctLogin.setOnClickListener { openWeb("/login") }
        // 비밀번호를 기억 못 할 때의 재설정 화면.
        ui.acctForgot.setOnClickListener { openWeb("/forgot") }
        // 가입 이메일(아이디)을 찾는 화면.
        ui.acctFindId.setOnClickListener { openWeb("/find-id") }
        ui.acctPassword.setOnClickListener { openWeb("/login?to=/me/password") }

        ui.connect.setOnClickListener {
            // An empty server field falls back to the built-in address, and trimming keeps pasted
            // spaces out of the saved URL and key.
            val server = ui.server.text.toString().trim().ifBlank { "https://cancelbox.example" }
            val key = ui.key.text.toString().trim()
            // A blank key shows the same failure text as a key the server rejects with 401.
            if (key.isBlank()) { ui.msg.setText(getString(R.string.setup_fail)); return@setOnClickListener }
            // 제한: 가게는 최대 10곳. 이미 10곳 이상이면 목록에 있는 가게는 그대로 통과시키고, 새 가게만 막는다.
            if (Shops.all(this).size >= ShopList.MAX && Shops.all(this).none { it.key == key }) {
                ui.msg.setText("가게는 ${ShopList.MAX}곳까지 넣을 수 있습니다. 안 쓰는 가게를 먼저 빼 주세요.")
                return@setOnClickListener
            }
            Prefs.saveServer(this, server)    // 새 주소를 저장.
            // Stays disabled while the check runs so repeated taps can't start parallel checks;
            // the catch branch turns it back on.
            ui.connect.isEnabled = false
            ui.msg.setText("확인하는 중...")

            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // hello에 이 가게 키를 직접 실어 확인하고, 가게 정보를 받아 온다.
                    val info = withContext(Dispatchers.IO) { Api.hello(this@SetupActivity, key) }
                    // optString gives an empty string for a missing field, so a partial reply
                    // still builds a Shop.
                    val shop = Shop(key, info.optString("name"), info.optString("unit"), info.optString("shop"))

                    // 가게 목록에 넣고 현재 가게로 고른다.
                    Shops.add(this@SetupActivity, shop)
                    Shops.select(this@SetupActivity, key)
                    // 기준점: 현재 시각(UTC). 지금 이후 거래만 받는다.
                    val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
                    // Stored per key, so each shop keeps its own starting point; registering an
                    // existing key again moves its point to now.
                    Prefs.setLastSeenOf(this@SetupActivity, key, now)

                    // 백그라운드 수신을 켠다(주기 확인 작업 + 스트림 서비스).
                    PollJob.schedule(this@SetupActivity)
                    StreamService.start(this@SetupActivity)

                    ui.msg.text = getString(R.string.setup_ok) + " — " + shop.name
                    finish()    // 성공했으니 빠져나간다
                } catch (e: Exception) {
                    ui.connect.isEnabled = true
                    // Only an Api.Fail with code 401 counts as a wrong key; every other error
                    // points to the address or connection.
                    ui.msg.text = if ((e as? Api.Fail)?.code == 401) getString(R.string.setup_fail)
                                  else "연결하지 못했습니다. 주소와 인터넷을 확인해 주세요."
                }
            }
        }
    }

    // 서버의 가입/로그인 화면을 브라우저로 연다. 입력칸 주소를 들고 가므로 테스트 서버에서도 같은 데로 간다.
    private fun openWeb(path: String) {
        val base = ui.server.text.toString().trim().removeSuffix("/").trim().ifBlank { "https://cancelbox.example" }
        try {
            // Throws ActivityNotFoundException when no app can open the link, which is caught
            // below.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(base + path)))
        } catch (e: ActivityNotFoundException) {
            ui.msg.setText(getString(R.string.acct_noweb))
        }
    }
}
