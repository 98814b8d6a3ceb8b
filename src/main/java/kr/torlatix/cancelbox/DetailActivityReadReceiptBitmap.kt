package kr.torlatix.cancelbox

import android.graphics.Bitmap

/** 영수증 사진 비트맵(없으면 null). */
internal fun DetailActivity.loadReceiptBitmap(rel: String): Bitmap? = Api.photo(this, rel)
