/*
 * Loads a photo by relative path on the IO dispatcher, then sets it on iv.
 */
package kr.torlatix.cancelbox

import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DetailActivity.renderImage(iv: ImageView, rel: String) {
    val bmp = withContext(Dispatchers.IO) { Api.photo(this@renderImage, rel) }
    // A null bitmap leaves iv's current image unchanged.
    if (bmp != null) iv.setImageBitmap(bmp)
}
