package kr.torlatix.cancelbox

import org.json.JSONObject

/** 처리 상태, 손님에게 보낼 말과 가게 메모 저장 → 서버가 지금 가진 접수. 실패는 Api.Fail 등으로 그대로 던진다. */
internal fun DetailActivity.saveItem(state: String, say: String): JSONObject =
    Api.setState(this, id, state, say, ui.memo.text.toString().trim())
