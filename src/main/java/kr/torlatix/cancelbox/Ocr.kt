package kr.torlatix.cancelbox

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** 인식한 글자 블록 하나: 글자(줄은 "\n"으로 이음)와 화면 위치(px). */
data class Block(val text: String, val top: Int, val left: Int, val bottom: Int)

/** 영수증 사진을 ML Kit 한국어 인식기로 읽어 읽는 순서대로 줄 목록을 만든다 */
object Ocr {

    // 인식기는 한 번 만들어 계속 쓴다
    private val recognizer by lazy { TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build()) }

    /** 사진 속 글자 줄들(인식 실패면 빈 목록). 스레드를 막지 않고 기다린다. */
    suspend fun lines(bmp: Bitmap): List<String> {
        val text = recognize(bmp) ?: return emptyList()
        val blocks = text.textBlocks.map { b ->
            // 위치가 없는 블록은 0으로 둔다
            val box = b.boundingBox
            Block(b.text, box?.top ?: 0, box?.left ?: 0, box?.bottom ?: 0)
        }
        return OcrOrder.order(blocks)
    }

    // Task가 끝나기를 기다린다: 성공이면 결과, 실패면 null (리스너는 메인 스레드에서 불린다)
    private suspend fun recognize(bmp: Bitmap): Text? = suspendCancellableCoroutine { cont ->
        try {
            recognizer.process(InputImage.fromBitmap(bmp, 0))
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resume(null) }
        } catch (e: Exception) {
            cont.resume(null)
        }
    }
}
