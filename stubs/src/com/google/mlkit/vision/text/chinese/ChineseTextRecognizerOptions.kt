// Stand-in for ML Kit's Chinese text-recognition options (ML Kit is not served here): chooses
// tesseract's Simplified-Chinese plus English models for the stand-in recogniser.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor(val languages: String) {
    class Builder {
        fun build() = ChineseTextRecognizerOptions("chi_sim+eng")
    }
}
