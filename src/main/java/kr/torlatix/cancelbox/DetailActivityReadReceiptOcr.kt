package kr.torlatix.cancelbox

import org.json.JSONObject

/** OCR 줄 전송 → 결과 JSON(실패 null). */
internal fun DetailActivity.readOcrLines(lines: List<String>): JSONObject? =
    runCatching { Api.ocrLines(this, id, lines) }.getOrNull()
