package kr.torlatix.cancelbox

// 가게 하나의 정보(키·이름·단위·가게명).
data class Shop(
    val key: String,
    val name: String,
    val unit: String,
    val shop: String,
)
