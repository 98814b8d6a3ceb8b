/*
 * Walks the app from its launcher intent against a ShopServer seeded from the seed file and prints
 * and saves every screen it reaches. The server URL is saved before the first activity starts, so
 * that screen already talks to the local server. open() follows in-app redirects recursively, and
 * settle() pumps the main looper with short sleeps so that background work can post back. When a
 * key is given on setup, the run connects, waits for setup to finish and launches again from the
 * launcher intent.
 */
package kr.torlatix.cancelbox

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import shopserver.ShopServer

/**
 * 실행(mvn -q test -Dtest=StartLauncher): 대역 가게 서버를 시드 자료로 127.0.0.1 에 띄우고, 앱의 서버 주소를
 * 그리로 맞춘 뒤 매니페스트의 MAIN/LAUNCHER 인텐트로 앱을 연다. 앱이 여는 화면을 따라가며 글자를 찍고
 * target/screen-N.png 로 남긴다. -Dkey=가게키 면 설정 화면에 키를 넣고 「연결」을 누른다.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLauncher {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Pre-incremented in show(), so the first file is screen-1.png.
     */
    private var shot = 0

    @Test fun start() {
        val server = ShopServer(File("stubs/shopserver/seed.json")).start()
        println("가게 서버 대역: ${server.url}")
        Prefs.saveServer(app, server.url)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var a = open(launch)
        val key = System.getProperty("key")
        if (a is SetupActivity && !key.isNullOrBlank()) {
            a.findViewById<EditText>(R.id.key).setText(key)
            a.findViewById<Button>(R.id.connect).performClick()
            // Waits until setup finishes, at most the 3 s that settle allows.
            settle { a.isFinishing }
            show(a)
            a = open(launch)
        }
        server.stop()
    }

    /** 인텐트의 화면을 열고, 그 화면이 곧바로 다른 화면을 열면 따라간다. */
    private fun open(i: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(i.component!!.className) as Class<Activity>
        val a = Robolectric.buildActivity(cls, i).setup().get()
        // A condition that is never true makes settle pump for the full 3 s, which gives
        // asynchronous loads time to fill the screen.
        settle { false }
        show(a)
        // Only intents into this app are followed. An external intent ends the chain and the
        // current screen is returned.
        val next = shadowOf(a).nextStartedActivity ?: return a
        return if (next.component?.packageName == app.packageName) open(next) else a
    }

    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 3000
        // Each round idles the looper and then sleeps 50 ms, so other threads can post results.
        // The final idle runs whatever arrived by the deadline.
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun show(a: Activity) {
        val root = a.window.decorView
        println("── ${a.javaClass.simpleName} ──")
        AppTest.texts(root).forEach { println("  $it") }
        // A decor view that was never laid out has zero size, and createBitmap rejects that, hence
        // the minimum of 1.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val f = File("target/screen-${++shot}.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  → ${f.path}")
    }
}
