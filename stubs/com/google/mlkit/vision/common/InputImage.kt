// Stand-in for ML Kit's Korean text recognizer, handing the recognition to Debian's tesseract
// (com.google.mlkit:text-recognition-korean is not served): only what Ocr calls.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/** 인식할 사진 한 장. */
class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        /** 대역은 회전 없이 사진을 그대로 읽는다(앱은 늘 0 을 준다). */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap)
    }
}
