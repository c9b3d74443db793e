// Stand-in for ML Kit's recognised text (ML Kit is not served here): blocks of lines of words
// with their boxes, as the stand-in recogniser reads them from tesseract.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
    val text: String get() = textBlocks.joinToString("\n") { it.text }

    class Element(val text: String, val boundingBox: Rect?)

    class Line(val elements: List<Element>, val boundingBox: Rect?) {
        /** Words joined with a space only between two Latin letters/digits, as Chinese text has none. */
        val text: String get() = buildString {
            for (e in elements) {
                if (isNotEmpty() && last().isLetterOrDigit() && last().code < 128 &&
                    e.text.first().isLetterOrDigit() && e.text.first().code < 128) append(' ')
                append(e.text)
            }
        }
    }

    class TextBlock(val lines: List<Line>, val boundingBox: Rect?) {
        val text: String get() = lines.joinToString("\n") { it.text }
    }
}
