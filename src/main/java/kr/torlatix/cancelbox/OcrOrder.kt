/*
 * Puts recognised text blocks into reading order. Each block's text is split into trimmed,
 * non-empty lines that keep the block's box. A union-find merges lines whose vertical spans
 * overlap enough into rows. Rows then go top to bottom by their highest line, and lines inside a
 * row go left to right.
 */
package kr.torlatix.cancelbox

/** 인식한 글자 블록을 화면의 진행 순서대로 가지런히 정렬 */
object OcrOrder {

    /** 가로줄(행)별로 위→아래, 같은 줄 안에서는 왼쪽→오른쪽으로 정렬한 줄 텍스트 목록 */
    fun order(blocks: List<Block>): List<String> {
        // idx keeps the input order, so lines with equal left edges stay in their original
        // sequence.
        data class Line(val top: Int, val left: Int, val bottom: Int, val text: String, val idx: Int)

        val lines = ArrayList<Line>()
        var i = 0
        for (b in blocks) {
            for (t in b.text.split("\n")) {
                val s = t.trim()
                if (s.isNotEmpty()) { lines.add(Line(b.top, b.left, b.bottom, s, i)); i++ }
            }
        }
        val n = lines.size
        if (n == 0) return emptyList()
        val h = IntArray(n) { lines[it].bottom - lines[it].top }
        val parent = IntArray(n) { it }
        // Path compression here updates only the starting node.
        fun find(x: Int): Int { var r = x; while (parent[r] != r) r = parent[r]; parent[x] = r; return r }
        fun union(a: Int, b: Int) { val ra = find(a); val rb = find(b); if (ra != rb) parent[ra] = rb }
        // 세로로 상당히 겹치는 줄끼리 같은 가로줄(행)로 묶는다
        for (a in 0 until n) for (b in a + 1 until n) {
            val ov = minOf(lines[a].bottom, lines[b].bottom) - maxOf(lines[a].top, lines[b].top)
            // Overlap must exceed half the shorter height, using integer division. For example,
            // 100..120 and 112..140 overlap by 8, which is not above 10, so they stay apart.
            // Merging is transitive, and lines from one block of positive height always share a
            // row.
            if (ov > minOf(h[a], h[b]) / 2) union(a, b)
        }
        val groups = LinkedHashMap<Int, MutableList<Int>>()
        for (a in 0 until n) groups.getOrPut(find(a)) { ArrayList() }.add(a)
        val gl = groups.values.toList()
        val minTop = IntArray(gl.size) { g -> gl[g].minOf { lines[it].top } }
        // Ties on top fall back to group index, which follows first appearance because the map
        // keeps insertion order.
        val orderedGroups = gl.indices.sortedWith(compareBy({ minTop[it] }, { it }))
        val result = ArrayList<String>()
        for (gi in orderedGroups) {
            for (li in gl[gi].sortedWith(compareBy({ lines[it].left }, { lines[it].idx }))) {
                result.add(lines[li].text)
            }
        }
        return result
    }
}
