/*
 * Fetches a note image by url on the IO dispatcher; sets it on iv only when non-null.
 */
package kr.torlatix.cancelbox

import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DetailActivity.renderNoteImage(iv: ImageView, url: String) {
    val bmp = withContext(Dispatchers.IO) { Api.photo(this@renderNoteImage, url) }
    if (bmp != null) iv.setImageBitmap(bmp)
}
