// Stand-in for ML Kit's text recogniser (ML Kit is not served here): process() hands the picture
// to Debian's tesseract (tesseract-ocr, tesseract-ocr-chi-sim, tesseract-ocr-eng) and returns
// its words, lines and blocks with their boxes as a Task.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.util.concurrent.Executors

class TextRecognizer internal constructor(private val languages: String) : java.io.Closeable {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "tesseract").apply { isDaemon = true } }

    fun process(image: InputImage): Task<Text> = Tasks.call(worker) { recognize(image) }

    override fun close() { worker.shutdown() }

    private fun recognize(image: InputImage): Text {
        var bmp = image.bitmapInternal
        if (image.rotationDegrees != 0) {
            val m = Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        }
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Unlike ML Kit, which recognises inside the app, this needs a tesseract binary on the
            // PATH; without one, start() throws and the Task fails. Blocks and lines come from
            // tesseract's own layout analysis, so they need not match ML Kit's grouping.
            val p = ProcessBuilder("tesseract", png.absolutePath, "stdout", "-l", languages, "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = p.inputStream.bufferedReader().readLines()
            if (p.waitFor() != 0) throw IllegalStateException("tesseract failed")
            return parseTsv(tsv)
        } finally { png.delete() }
    }

    /** TSV columns: level page block par line word left top width height conf text; level 5 = word. */
    private fun parseTsv(rows: List<String>): Text {
        val blocks = LinkedHashMap<Int, LinkedHashMap<String, MutableList<Text.Element>>>()
        for (row in rows.drop(1)) {
            val c = row.split('\t')
            if (c.size < 12 || c[0] != "5") continue
            val word = c[11].trim()
            if (word.isEmpty()) continue
            val l = c[6].toInt(); val t = c[7].toInt()
            val box = Rect(l, t, l + c[8].toInt(), t + c[9].toInt())
            blocks.getOrPut(c[2].toInt()) { LinkedHashMap() }
                .getOrPut("${c[3]}.${c[4]}") { ArrayList() }.add(Text.Element(word, box))
        }
        return Text(blocks.values.map { lines ->
            val ls = lines.values.map { Text.Line(it, union(it.mapNotNull { e -> e.boundingBox })) }
            Text.TextBlock(ls, union(ls.mapNotNull { it.boundingBox }))
        })
    }

    private fun union(rs: List<Rect>): Rect? =
        if (rs.isEmpty()) null else Rect(rs[0]).also { u -> rs.forEach { u.union(it) } }
}
