package kr.torlatix.cancelbox

import android.content.Context

// 계정 저장소. 목록은 SharedPreferences 에 저장하고, 목록 조작은 순수 함수 ShopList 로 다룬다.
object Shops {
  private const val FILE = "counterbox"
  private const val K_LIST = "shops"
  private const val K_CUR = "current"
  private const val K_MIGRATED = "shopsMigrated"

  private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

  /** 1회 마이그레이션 포함해 전체 목록을 읽는다. 첫 호출 시 기존 단일 매장 설정(Prefs)이 있으면
   *  그것을 시드로 목록을 만들어 저장한다. */
  fun all(c: Context): List<Shop> {
    val s = sp(c)
    // After the flag is set, the list comes only from the stored JSON and the single-shop Prefs
    // are never read as a seed again.
    return if (s.getBoolean(K_MIGRATED, false)) {
      ShopList.parse(s.getString(K_LIST, null))
    } else {
      val key = Prefs.key(c)
      val seed = if (key.isNotBlank())
        Shop(key, Prefs.stationName(c), Prefs.unit(c), Prefs.shop(c)) else null
      val list = ShopList.resolve(s.getString(K_LIST, null), false, seed)
      // The list and the flag are written in one edit, so the Prefs seed is added at most once.
      s.edit().putString(K_LIST, ShopList.toJson(list)).putBoolean(K_MIGRATED, true).apply()
      list
    }
  }

  /** 현재 선택 계정. */
  fun current(c: Context): Shop? {
    val list = all(c)
    return ShopList.pick(list, sp(c).getString(K_CUR, null))
  }

  /** 계정 추가 후 현재 계정이 없으면 방금 추가한 것을 선택한다. */
  fun add(c: Context, s: Shop) {
    val list = ShopList.add(all(c), s)
    sp(c).edit().putString(K_LIST, ShopList.toJson(list)).putBoolean(K_MIGRATED, true).apply()
    if (sp(c).getString(K_CUR, null) == null) select(c, s.key)
  }

  /** 계정 제거. 현재 계정이 빠지면 다음 계정(없으면 단일 매장 초기화)으로 이동한다. */
  fun remove(c: Context, key: String) {
    val list = ShopList.remove(all(c), key)
    sp(c).edit().putString(K_LIST, ShopList.toJson(list)).putBoolean(K_MIGRATED, true).apply()
    // The selection moves only when the removed key was the current one.
    if (sp(c).getString(K_CUR, null) != key) return
    val next = list.firstOrNull()
    if (next == null) {
      sp(c).edit().putString(K_CUR, "").apply()
      // The server is kept, while the key and name are blanked.
      Prefs.save(c, Prefs.server(c), "", "")
    } else {
      select(c, next.key)
    }
  }

  /** 현재 계정을 전환한다. 단일 매장 표시값(Prefs)도 선택 매장으로 갱신한다. */
  fun select(c: Context, key: String) {
    val list = all(c)
    // A key that is not in the list is ignored, and the current selection and Prefs stay
    // unchanged.
    if (list.none { it.key == key }) return
    sp(c).edit().putString(K_CUR, key).apply()
    val sh = all(c).first { it.key == key }
    Prefs.save(c, Prefs.server(c), sh.key, sh.name)
    Prefs.saveWords(c, sh.unit, sh.shop)
  }

  /** 계정이 2개 이상이면 다매장. */
  fun isMulti(c: Context): Boolean = all(c).size >= 2
}
