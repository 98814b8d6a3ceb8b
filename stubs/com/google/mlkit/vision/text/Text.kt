// Stand-in for ML Kit's Korean text recognizer, handing the recognition to Debian's tesseract
// (com.google.mlkit:text-recognition-korean is not served): only what Ocr calls.
package com.google.mlkit.vision.text

import android.graphics.Rect

/** 인식 결과: 글자 블록들. */
class Text internal constructor(val textBlocks: List<TextBlock>) {
    /** 블록 하나: 줄들을 "\n"으로 이은 글자와 줄 상자들을 합친 테두리(px). */
    class TextBlock internal constructor(val text: String, val boundingBox: Rect?)
}
