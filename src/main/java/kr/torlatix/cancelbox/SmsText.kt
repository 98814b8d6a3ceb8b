package kr.torlatix.cancelbox

import org.json.JSONObject

// 문자로 받기 본문 조립과 번호 정규화. 순수 로직.
object SmsText {

  /** 접수 1건 → 고객에게 보낼 문자 본문.
   *   [매장] 접수 {번호}              ← 매장 없으면 접수 {번호}
   *   {상태 안내 or 접수 상태명 처리했습니다}.
   *   {고객에게 보낼 문구}
   *   (빈 줄 + 자세히 보기: {고객 링크})   ← 고객 링크가 있을 때만 */
  fun body(item: JSONObject): String {
    val shop = item.optString("shopName").trim()
    val no = item.optString("no").trim()
    val state = item.optString("stateName").trim()
    val stateSay = item.optString("stateSay").trim()
    val say = item.optString("say").trim()
    val custUrl = item.optString("custUrl").trim()

    val lines = mutableListOf<String>()
    lines.add(if (shop.isNotEmpty()) "[$shop] 접수 $no" else "접수 $no")

    val stateLine = StringBuilder()
    if (stateSay.isNotEmpty()) {
      stateLine.append(stateSay)
      // A period is added only if one is missing, so "완료." stays "완료." and is not doubled.
      if (!stateSay.endsWith(".")) stateLine.append(".")
    } else if (state.isNotEmpty()) {
      stateLine.append("$state 처리했습니다.")
    }
    if (stateLine.isNotEmpty()) lines.add(stateLine.toString())

    if (say.isNotEmpty()) lines.add(say)

    if (custUrl.isNotEmpty()) {
      // Joined with "\n", this empty entry becomes a blank line before the link.
      lines.add("")   // 빈 줄
      lines.add("자세히 보기: $custUrl")
    }
    // The lines are joined with no trailing newline.
    return lines.joinToString("\n")
  }

  /** 전화번호 앞뒤 공백과 하이픈을 제거한다. 빈 값이면 빈 문자열. */
  fun dial(phone: String?): String =
    (phone ?: "").trim().replace("-", "")
}
