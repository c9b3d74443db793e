// Stand-in for ML Kit's TextRecognition entry point (ML Kit is not served here): gives the
// tesseract-backed recogniser of this folder.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer(options.languages)
}
