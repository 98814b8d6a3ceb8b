package kr.torlatix.cancelbox

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** 화면을 시스템 바 밑까지 그리게 하고(SDK 35 를 겨냥한 앱은 늘 그렇다), 바 두께만큼 뿌리 뷰에 여백을 더한다. */
fun padForSystemBars(a: Activity, root: View) {
    WindowCompat.setDecorFitsSystemWindows(a.window, false)
    val l = root.paddingLeft; val t = root.paddingTop; val r = root.paddingRight; val b = root.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(l + bars.left, t + bars.top, r + bars.right, b + bars.bottom)
        insets
    }
}
