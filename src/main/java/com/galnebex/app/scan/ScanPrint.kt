/*
 * Turns millimetre page templates into PDF point sizes, picks a page size either from a template
 * or from a bitmap's aspect ratio, cuts a two-page spread into halves, and packs files into a ZIP
 * under the cache directory. Only encryptZip touches disk; any failure there comes back as null.
 */
package com.galnebex.app.scan

import android.content.Context
import android.graphics.Bitmap
import com.galnebex.app.L10n
import java.io.File
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod

/** PDF页尺寸 + 跨页拆分 + 打包（ZIP；有密码时 AES 加密） */
object ScanPrint {

    data class SizeTemplate(val key: String, val label: String, val widthMm: Float, val heightMm: Float) {
        fun toPoints(): Pair<Float, Float> {
            // One inch is 25.4 mm and 72 points, so A4 210×297 mm becomes about 595.3×841.9
            // points.
            return widthMm / 25.4f * 72f to heightMm / 25.4f * 72f
        }
    }

    fun templates(): List<SizeTemplate> = listOf(
        SizeTemplate("AUTO", L10n.t("自适应"), 0f, 0f),
        SizeTemplate("A4", "A4", 210f, 297f),
        SizeTemplate("PASSPORT", L10n.t("护照 125×88mm"), 125f, 88f),
        SizeTemplate("ID", L10n.t("身份证 85.6×54mm"), 85.6f, 54f)
    )

    /**
     * A null or unknown key gives null, which pagePoints handles like AUTO.
     */
    fun template(key: String?): SizeTemplate? = templates().firstOrNull { it.key == key }

    /** PDF页尺寸：自适应按图等比；固定按模板。 */
    fun pagePoints(tpl: SizeTemplate?, bmp: Bitmap): Pair<Float, Float> =
        pagePoints(tpl, bmp.width, bmp.height)

    fun pagePoints(tpl: SizeTemplate?, w: Int, h: Int): Pair<Float, Float> {
        if (tpl == null || tpl.key == "AUTO") {
            val pw = 595f
            // The width is fixed at 595 points and the height keeps the aspect ratio, so 1000×1500
            // gives 595×892.5; coerceAtLeast(1) avoids dividing by a zero width.
            return pw to h * pw / w.coerceAtLeast(1)
        }
        return tpl.toPoints()
    }

    /** 跨页拆分：整图左右自动切两页。 */
    fun splitSpread(src: Bitmap): Pair<Bitmap, Bitmap>? {
        if (src.width < 2) return null
        // For odd widths the right half gets the extra column, so width 5 splits into 2 and 3.
        val mid = src.width / 2
        val left = Bitmap.createBitmap(src, 0, 0, mid, src.height)
        val right = Bitmap.createBitmap(src, mid, 0, src.width - mid, src.height)
        return left to right
    }

    /**
     * 分享包（ZIP，有密码时 AES 加密）。返回包文件（缓存目录）。
     * 失败返回 null。
     */
    fun encryptZip(ctx: Context, files: List<File>, password: String, outName: String): File? {
        if (files.isEmpty()) return null
        return try {
            val dir = File(ctx.cacheDir, "secure_share")
            if (!dir.exists()) dir.mkdirs()
            // Any character other than an ASCII letter, digit, underscore or hyphen becomes an
            // underscore, so "护照 scan" gives "___scan".
            val safe = outName.replace(Regex("[^A-Za-z0-9_\\-]"), "_").ifEmpty { "scan" }
            val zip = File(dir, "${safe}_${System.currentTimeMillis()}.zip")
            if (zip.exists()) zip.delete()
            val zf = ZipFile(zip, password.toCharArray())
            val params = ZipParameters()
            // Without a password, entries are added with default, unencrypted parameters.
            if (password.isNotEmpty()) {
                params.setEncryptFiles(true)
                params.setEncryptionMethod(EncryptionMethod.AES)
            }
            // Listed files that do not exist are skipped without error.
            for (f in files) if (f.exists()) zf.addFile(f, params)
            zip
        } catch (_: Throwable) {
            null
        }
    }
}
