// Stand-in for ML Kit's Korean text recognizer, handing the recognition to Debian's tesseract
// (com.google.mlkit:text-recognition-korean is not served): only what Ocr calls.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/** 인식할 사진 한 장. */
class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        /** 대역은 바로 선 사진(회전 0)만 읽는다. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees == 0) { "stand-in reads upright bitmaps only (rotation 0), got $rotationDegrees" }
            return InputImage(bitmap)
        }
    }
}
