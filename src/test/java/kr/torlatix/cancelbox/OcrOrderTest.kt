package kr.torlatix.cancelbox

import org.junit.Assert.assertEquals
import org.junit.Test

/** 인식한 글자 블록을 읽는 순서로: 세로로 겹치는 것끼리 한 행, 행 안은 왼쪽부터, 빈 줄은 버린다. */
class OcrOrderTest {

    @Test fun `행은 위에서 아래로, 행 안은 왼쪽에서 오른쪽으로, 빈 줄은 빠진다`() {
        val blocks = listOf(
            Block("금액 12,500원", top = 100, left = 300, bottom = 130),
            Block("영수증\n \n신한카드", top = 0, left = 50, bottom = 40), // 한 블록의 줄은 제 순서대로
            Block("합계", top = 105, left = 10, bottom = 128),              // 금액과 많이 겹친다 → 같은 행, 왼쪽
            Block("12345678", top = 70, left = 200, bottom = 100),          // 승인번호와 10px(절반 미만) → 다음 행
            Block("승인번호", top = 50, left = 10, bottom = 80),
            Block("  ", top = 200, left = 0, bottom = 230)
        )
        assertEquals(listOf("영수증", "신한카드", "승인번호", "12345678", "합계", "금액 12,500원"), OcrOrder.order(blocks))
        assertEquals(emptyList<String>(), OcrOrder.order(listOf(Block("\n", 0, 0, 10))))
    }
}
