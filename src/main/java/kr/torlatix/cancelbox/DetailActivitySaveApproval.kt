/*
 * Saves v as the approval for id on the IO dispatcher; ui.msg shows success only when the reply's
 * ok is true.
 */
package kr.torlatix.cancelbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DetailActivity.saveApproval(v: String) {
    val res = withContext(Dispatchers.IO) { runCatching { Api.setApproval(this@saveApproval, id, v) }.getOrNull() }
    ui.msg.text = if (res != null && res.optBoolean("ok")) getString(R.string.detail_approval_saved)
    else "적어 두지 못했습니다."
}
