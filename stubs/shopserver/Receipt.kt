// Stand-in for the shop server, which can't be had: reading approval number, amount, date and card
// out of the receipt lines the app sends (POST /api/cb/app/ocr).
package shopserver

import java.util.Locale
import org.json.JSONObject

/** 영수증 글자 줄들에서 값을 뽑는다. */
object Receipt {
    // 숫자: 12,500 / 12.500(OCR 이 쉼표를 점으로 읽은 것) / 12500. 날짜나 카드번호의 앞 토막이면 잡지 않는다.
    private const val NUM = """(\d{1,3}(?:[.,]\d{3})+|\d+)(?![\d*]|[.,/-][\d*])"""
    private val APPROVAL = Regex("""승인\s*(?:번호)?\s*[:：#]?\s*(\d{4,12})(?!\d)""")
    private val AMOUNT = Regex("""(?:합\s*계|금\s*액|결\s*제)[^0-9가-힣]{0,6}$NUM""")
    private val WON = Regex("""(?<![\d.,])$NUM\s*원""")
    private val DATE = Regex("""(?<![\d./-])(\d{4}|\d{2})\s*[-./]\s*(\d{1,2})\s*[-./]\s*(\d{1,2})(?!\d)""")
    private val CARD = Regex("""[가-힣A-Za-z]+카드""")
    private val NOT_CARD = setOf("신용카드", "체크카드", "직불카드", "결제카드")

    /** 찾은 값만 담은 {approval, amount, date, card}. 아무것도 없으면 빈 객체. */
    fun read(lines: List<String>): JSONObject {
        // 이름표와 값이 다른 줄로 갈라져 읽힌 때를 위해 다음 줄을 붙여서도 본다.
        val rows = lines.map { it.trim() }.let { l -> l.mapIndexed { i, s -> s + " " + l.getOrElse(i + 1) { "" } } }
        val out = JSONObject()
        rows.firstNotNullOfOrNull { APPROVAL.find(it)?.groupValues?.get(1) }?.let { out.put("approval", it) }
        // 공급가액·부가세 같은 부분 금액보다 합계가 크므로 가장 큰 값을 쓴다.
        val amounts = rows.flatMap { r -> AMOUNT.findAll(r).map { it.groupValues[1] }.toList() }
            .ifEmpty { rows.flatMap { r -> WON.findAll(r).map { it.groupValues[1] }.toList() } }
        amounts.mapNotNull { it.replace(",", "").replace(".", "").toLongOrNull() }.filter { it > 0 }.maxOrNull()
            ?.let { out.put("amount", it) }
        rows.firstNotNullOfOrNull { r -> DATE.findAll(r).firstNotNullOfOrNull { date(it.groupValues) } }?.let { out.put("date", it) }
        rows.firstNotNullOfOrNull { r -> CARD.findAll(r).map { it.value }.firstOrNull { it !in NOT_CARD } }
            ?.let { out.put("card", it) }
        return out
    }

    /** (연, 월, 일) → "yyyy-MM-dd". 두 자리 연도는 2000년대. 있을 수 없는 날이면 null. */
    private fun date(g: List<String>): String? {
        val y = g[1].toInt().let { if (it < 100) 2000 + it else it }
        val m = g[2].toInt(); val d = g[3].toInt()
        if (m !in 1..12 || d !in 1..31) return null
        return String.format(Locale.US, "%04d-%02d-%02d", y, m, d)
    }
}
