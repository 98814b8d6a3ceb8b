/*
 * Keeps settings in one private SharedPreferences file: server, key, station, unit and shop words,
 * a battery-prompt flag, and last-seen timestamps. Writes use apply, so values are visible in
 * memory at once and reach disk asynchronously. Per-shop timestamps are stored under "lastSeen:"
 * plus the shop key.
 */
package kr.torlatix.cancelbox

import android.content.Context

object Prefs {
    // 서버 기본 주소는 빈 값
    const val DEFAULT_SERVER = ""
    private const val FILE = "counterbox"

    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Trailing slashes are removed both on read and on save. A blank stored value falls back to
     * DEFAULT_SERVER.
     */
    fun server(c: Context): String = sp(c).getString("server", DEFAULT_SERVER)
        ?.trimEnd('/')?.ifBlank { DEFAULT_SERVER } ?: DEFAULT_SERVER

    fun key(c: Context): String = sp(c).getString("key", "") ?: ""
    fun stationName(c: Context): String = sp(c).getString("station", "") ?: ""
    /** 내 단위 이름 */
    fun unit(c: Context): String = sp(c).getString("unit", "")?.ifBlank { "" } ?: ""
    /** 매장 이름 */
    fun shop(c: Context): String = sp(c).getString("shop", "")?.ifBlank { "" } ?: ""

    fun saveWords(c: Context, unit: String, shop: String) {
        sp(c).edit().putString("unit", unit.trim())
            .putString("shop", shop.trim()).apply()
    }

    /** 배터리 예외(백그라운드 허용) 요청을 이미 보여줬는지 여부 */
    fun batteryAsked(c: Context): Boolean = sp(c).getBoolean("batteryAsked", false)
    /**
     * The flag only ever gets set here, never cleared.
     */
    fun markBatteryAsked(c: Context) { sp(c).edit().putBoolean("batteryAsked", true).apply() }

    fun lastSeen(c: Context): String = sp(c).getString("lastSeen", "") ?: ""

    fun saveServer(c: Context, server: String) {
        sp(c).edit().putString("server", server.trim().trimEnd('/')).apply()
    }

    /**
     * Server and key are trimmed before storing, while station is stored as given.
     */
    fun save(c: Context, server: String, key: String, station: String) {
        sp(c).edit()
            .putString("server", server.trim().trimEnd('/'))
            .putString("key", key.trim())
            .putString("station", station)
            .apply()
    }

    fun setLastSeen(c: Context, iso: String) {
        sp(c).edit().putString("lastSeen", iso).apply()
    }

    // ── 매장별 "마지막 확인 위치" (여러 매장을 지켜볼 때, 매장마다 따로 기억) ──
    fun lastSeenOf(c: Context, key: String): String =
        if (key.isBlank()) lastSeen(c)
        else sp(c).getString("lastSeen:$key", null) ?: (if (key == key(c)) lastSeen(c) else "")

    /**
     * A blank key reads and writes the single lastSeen entry. When a key has no entry of its own,
     * lastSeenOf falls back to lastSeen only for the configured key. Any other key gets empty,
     * which checkShop treats as a first check.
     */
    fun setLastSeenOf(c: Context, key: String, iso: String) {
        if (key.isBlank()) setLastSeen(c, iso) else sp(c).edit().putString("lastSeen:$key", iso).apply()
    }

    /**
     * A blank server still counts as configured.
     */
    fun configured(c: Context): Boolean {
        // 키만 있으면 설정된 것으로 본다
        return key(c).isNotBlank()
    }
}
