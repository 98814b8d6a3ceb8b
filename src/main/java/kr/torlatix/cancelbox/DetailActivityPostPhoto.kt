package kr.torlatix.cancelbox

import org.json.JSONObject

/** 고른 사진(data:image/jpeg;base64,...) 답장 → 서버가 지금 가진 접수. big / full / budget 거절은 Api.Fail 로 온다. */
internal fun DetailActivity.postPhoto(picked: String): JSONObject =
    Api.notePhoto(this, id, picked)
