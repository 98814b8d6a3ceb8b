// Stand-in for ML Kit's Korean text recognizer, handing the recognition to Debian's tesseract
// (com.google.mlkit:text-recognition-korean is not served): only what Ocr calls.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files

/** 사진 → tesseract(kor+eng) → 글자 블록. 결과는 Task로, 리스너는 (실행기를 안 주면) 메인 스레드에서 불린다. */
class TextRecognizer internal constructor() {

    fun process(image: InputImage): Task<Text> {
        val done = TaskCompletionSource<Text>()
        var dir: File? = null
        try {
            val work = Files.createTempDirectory("mlkit-ocr").toFile().also { dir = it }
            val png = File(work, "in.png")
            // 비트맵은 부른 스레드에서 바로 PNG로 써 둔다(뒤에서 recycle돼도 괜찮게)
            val ok = FileOutputStream(png).use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (!ok) throw IOException("bitmap → PNG failed")
            // 인식은 뒤쪽 스레드에서; 끝나면 Task를 채우고 임시 파일을 지운다
            Thread({
                try {
                    done.setResult(recognize(png, File(work, "out")))
                } catch (e: Exception) {
                    done.setException(e)
                } finally {
                    work.deleteRecursively()
                }
            }, "tesseract-ocr").apply { isDaemon = true }.start()
        } catch (e: Exception) {
            dir?.deleteRecursively()
            done.setException(e)
        }
        return done.task
    }

    private fun recognize(png: File, base: File): Text {
        val pb = ProcessBuilder("tesseract", png.path, base.path, "-l", "kor+eng", "--psm", "6", "txt", "tsv")
            .redirectErrorStream(true)
        pb.environment()["OMP_THREAD_LIMIT"] = "1"
        val p = pb.start()
        val log = p.inputStream.bufferedReader().readText()
        if (p.waitFor() != 0) throw IOException("tesseract failed: ${log.trim()}")
        val tsv = File(base.path + ".tsv").readText(Charsets.UTF_8)
        val txt = File(base.path + ".txt").readText(Charsets.UTF_8)
        return Text(blocks(tsv, txt).map { (text, b) -> Text.TextBlock(text, Rect(b[0], b[1], b[2], b[3])) })
    }

    /**
     * tesseract 블록마다 (줄들을 "\n"으로 이은 글자, 줄 상자 합 [left, top, right, bottom]).
     * 줄 상자는 TSV의 level 4 행, 줄 글자는 txt의 빈 줄 아닌 줄을 같은 순서로 짝짓는다
     * (TSV 낱말(level 5)은 한글 낱말을 쪼개 놓는다). 수가 안 맞으면 낱말을 띄어 이어 쓴다.
     */
    internal fun blocks(tsv: String, txt: String): List<Pair<String, IntArray>> {
        class Line(val block: String, val box: IntArray, val words: MutableList<String> = ArrayList())

        val lines = LinkedHashMap<String, Line>()
        for (row in tsv.lines()) {
            val c = row.split('\t')
            if (c.size < 10) continue
            val level = c[0].toIntOrNull() ?: continue  // 머리행은 건너뜀
            val key = c.subList(1, 5).joinToString("/")  // page/block/par/line
            when (level) {
                4 -> {
                    val (l, t, w, h) = c.subList(6, 10).map { it.toInt() }
                    lines[key] = Line(c.subList(1, 3).joinToString("/"), intArrayOf(l, t, l + w, t + h))
                }
                5 -> c.getOrNull(11)?.trim()?.takeIf { it.isNotEmpty() }?.let { lines[key]?.words?.add(it) }
            }
        }
        // 글자 없는 줄은 txt에도 빈 줄로만 나오므로 뺀다
        val kept = lines.values.filter { it.words.isNotEmpty() }
        val said = txt.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val texts = if (said.size == kept.size) said else kept.map { it.words.joinToString(" ") }

        val out = LinkedHashMap<String, Pair<StringBuilder, IntArray>>()
        kept.forEachIndexed { i, line ->
            val b = out[line.block]
            if (b == null) {
                out[line.block] = StringBuilder(texts[i]) to line.box.copyOf()
            } else {
                b.first.append('\n').append(texts[i])
                val u = b.second
                u[0] = minOf(u[0], line.box[0]); u[1] = minOf(u[1], line.box[1])
                u[2] = maxOf(u[2], line.box[2]); u[3] = maxOf(u[3], line.box[3])
            }
        }
        return out.values.map { (s, box) -> s.toString() to box }
    }
}
