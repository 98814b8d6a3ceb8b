package kr.torlatix.cancelbox

import org.json.JSONArray
import org.json.JSONObject

// [순수 로직만] 가게 목록의 추가·삭제·선택·직렬화를 어떤 화면이 부르든
//  같은 규칙으로 처리하려고 한 곳에 모았다.
object ShopList {

    // 한 기기에서 가게는 최대 MAX곳까지 넣는다. 이미 그 이상 들어 있으면 새 가게 등록만 거절한다.
    const val MAX = 10

    // 저장된 JSON 한 칸을 받아 가게 목록으로 푼다. 비었거나 깨졌으면 빈 목록을 돌려준다.
    //  낱개 항목은 객체가 아니거나 키가 빈 것만 건너뛴다.
    fun parse(json: String?): List<Shop> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // The key identifies the shop, so an entry without one can't be kept.
                val key = o.optString("key").ifBlank { return@mapNotNull null }
                Shop(key, o.optString("name"), o.optString("unit"), o.optString("shop"))
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Writes the four fields parse reads, so parse(toJson(list)) gives back every shop with a
     * non-blank key.
     */
    fun toJson(list: List<Shop>): String = JSONArray().apply {
        list.forEach { s -> put(JSONObject().put("key", s.key).put("name", s.name).put("unit", s.unit).put("shop", s.shop)) }
    }.toString()

    // 가게를 목록에 넣는다(addOrUpdate). 같은 키가 이미 있으면 정보만 갱신, 새 키면 뒤에 붙임 —
    //  단 새로 붙이려는데 이미 MAX곳이면 목록을 건드리지 않는다. 키가 비면 그대로 둔다.
    fun add(list: List<Shop>, s: Shop): List<Shop> {
        if (s.key.isBlank()) return list
        val i = list.indexOfFirst { it.key == s.key }
        return when {
            // Replaced in place, so an updated shop keeps its position; this branch runs even when
            // the list is at MAX.
            i >= 0 -> list.toMutableList().also { it[i] = s }
            list.size >= MAX -> list
            else -> list + s
        }
    }

    // 가게를 목록에서 뺀다.
    fun remove(list: List<Shop>, key: String): List<Shop> = list.filterNot { it.key == key }

    // 쓸 가게 목록을 고른다. 마이그레이션 후엔 저장된 목록만, 아니면 목록이 비었을 때
    //  옛 단일 가게(키가 있으면)를 쓰고, 둘 다 없으면 빈 목록.
    fun resolve(savedJson: String?, migrated: Boolean, oldShop: Shop?): List<Shop> {
        val parsed = parse(savedJson)
        // After migration an empty saved list stays empty instead of bringing back the old single
        // shop.
        if (migrated) return parsed
        return parsed.ifEmpty {
            if (oldShop == null || oldShop.key.isBlank()) emptyList() else listOf(oldShop)
        }
    }

    // 보일 가게를 고른다 — 원하는 키가 목록에 있으면 그 가게, 아니면 첫 번째, 목록이 비면 null.
    fun pick(list: List<Shop>, wanted: String?): Shop? {
        if (list.isEmpty()) return null
        // A null or unknown wanted key falls back to the first shop.
        return list.firstOrNull { it.key == wanted } ?: list[0]
    }
}
