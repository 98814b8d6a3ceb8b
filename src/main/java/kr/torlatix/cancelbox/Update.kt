/*
 * Reports the installed versionCode, whether Play installed the app, and the latest release the
 * server advertises, then opens the matching update page. latest makes a blocking HTTP call and
 * turns every failure into null. openUpdate uses fromPlay to choose between the store and the
 * Prefs.server download page.
 */
package kr.torlatix.cancelbox

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 업데이트 확인: 설치된 versionCode, 설치 출처(Play 여부), 서버의 최신 릴리스 정보를 다룬다.
 */
object Update {
    data class Latest(val code: Long, val name: String)

    /**
     * Any lookup failure yields 0, which is below every code latest can return, since it rejects
     * codes of 0 or less.
     */
    fun installed(c: Context): Long = try {
        val pi = c.packageManager.getPackageInfo(c.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    } catch (_: Exception) { 0L }

    /** 이 설치가 Play에서 받은 것인지 (installingPackageName 이 com.android.vending) */
    fun fromPlay(c: Context): Boolean = try {
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            c.packageManager.getInstallSourceInfo(c.packageName).installingPackageName
        else @Suppress("DEPRECATION") c.packageManager.getInstallerPackageName(c.packageName)
        installer == "com.android.vending"
    } catch (_: Exception) { false }

    /** 서버의 /app/RELEASED.json 조회. 실패하거나 값이 유효하지 않으면 null */
    fun latest(server: String): Latest? {
        // Declared outside try so finally can disconnect after an exception or the early return.
        var c: HttpURLConnection? = null
        return try {
            c = (URL("$server/app/RELEASED.json").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 8000; readTimeout = 8000; setRequestProperty("accept", "application/json")
            }
            if (c.responseCode != HttpURLConnection.HTTP_OK) return null
            val o = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            // Missing keys fall back to -1 and "", so {"versionCode":0} or a missing versionName
            // both give null.
            val code = o.optLong("versionCode", -1)
            val name = o.optString("versionName", "")
            if (code <= 0 || name.isEmpty()) null else Latest(code, name)
        } catch (_: Exception) { null } finally { c?.disconnect() }
    }

    /** Play 설치본은 Play 스토어, 그 외는 서버의 다운로드 페이지를 연다. */
    fun openUpdate(c: Context) {
        val play = fromPlay(c)
        val ok = go(c, if (play) "market://details?id=${c.packageName}" else "${Prefs.server(c)}/app/")
        if (!ok && play) go(c, "https://play.google.com/store/apps/details?id=${c.packageName}")
    }

    /**
     * NEW_TASK lets a non-Activity context start the view; returns false when startActivity
     * throws.
     */
    private fun go(c: Context, uri: String): Boolean = try {
        c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
    } catch (_: Exception) { false }
}
