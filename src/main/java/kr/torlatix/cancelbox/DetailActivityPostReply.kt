package kr.torlatix.cancelbox

import org.json.JSONObject

/** 사장님 글 답장 → 서버가 지금 가진 접수. 실패는 그대로 던진다. */
internal fun DetailActivity.postReply(text: String): JSONObject =
    Api.note(this, id, text)
