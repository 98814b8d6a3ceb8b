package kr.torlatix.cancelbox

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/** 배터리 최적화(앱 재우기) 상태 확인과 「제한 없음」 설정 화면 열기. */
object Battery {
    /** 시스템이 아직 이 앱에 배터리 최적화를 적용하고 있으면 true. */
    fun isRestricted(c: Context): Boolean {
        val pm = c.getSystemService(PowerManager::class.java) ?: return false
        return !pm.isIgnoringBatteryOptimizations(c.packageName)
    }

    /** 이 앱을 배터리 최적화에서 빼 달라는 시스템 화면을 연다. 받아 줄 화면이 없으면 그냥 넘어간다. */
    fun openSettings(c: Context) {
        try {
            c.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${c.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }
}
