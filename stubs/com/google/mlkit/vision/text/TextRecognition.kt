// Stand-in for ML Kit's Korean text recognizer, handing the recognition to Debian's tesseract
// (com.google.mlkit:text-recognition-korean is not served): only what Ocr calls.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions

/** 인식기 만들기. */
object TextRecognition {
    @JvmStatic
    fun getClient(options: KoreanTextRecognizerOptions): TextRecognizer = TextRecognizer()
}
