/*
 * Builds the scan export screen: a button for each export format, a row of print-size and
 * book-spread options, a strip of page thumbnails, and dialogs for password ZIPs, ID-card merging
 * and table-cell editing. Each Excel export and cell-loading job, and each ZIP job once a password
 * is entered, checks and sets the shared exporting flag, writes a progress line to tvResult and
 * launches on lifecycleScope, so a second tap is ignored while one job is running. Heavy work such
 * as building the Excel file or reading table cells runs on Dispatchers.IO, and result text,
 * sharing and dialogs happen back on the main thread. The page list and saved cell edits are read
 * from and written to ScanSession.
 */
package com.galnebex.app.scan

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.galnebex.app.L10n
import com.galnebex.app.MainActivity
import com.galnebex.app.databinding.ActivityScanExportBinding
import com.galnebex.app.works.WorksApi
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 扫描导出：PDF / Word / 长图 / 图片 / Excel（可改单元格）/ 加密 ZIP / 证件拼页，打印尺寸与书刊拆页。 */
class ScanExportActivity : AppCompatActivity() {

    private lateinit var b: ActivityScanExportBinding
    internal lateinit var tvResult: TextView
    internal lateinit var tvWatermark: TextView
    internal lateinit var tvFileName: TextView
    /**
     * Busy guard shared by the export paths. It is set before work starts; in this file it is
     * cleared only in the finally blocks of the Excel and cell-loading jobs.
     */
    internal var exporting = false
    /**
     * Book-spread toggle, written only by the checkbox in buildPrintOptions; this class never
     * reads it.
     */
    internal var spreadMode = false
    /**
     * Key of the chosen print template. It starts as AUTO and is replaced by the key of whichever
     * template button is tapped.
     */
    internal var sizeKey = "AUTO"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityScanExportBinding.inflate(layoutInflater)
        setContentView(b.root)
        // The three views are cached in internal fields so they can be updated without going
        // through the private binding.
        tvResult = b.tvResult; tvWatermark = b.tvWatermark; tvFileName = b.tvFileName
        tvFileName.text = String.format(L10n.t("摆拍王扫描 · 共 %s 页"), ScanSession.count())
        tvResult.text = ""
        // 进页先按“这次文档导出会不会带水印”给出提示（不消耗额度）
        showWatermarkHint(false, WorksApi.currentPolicy(this), FreeQuota.remaining(this) == 0)

        b.btnBack.setOnClickListener { finish() }
        tvWatermark.setOnClickListener { MainActivity.buyMember(this) }
        b.btnPdf.setOnClickListener { export("pdf") }
        b.btnWord.setOnClickListener { export("docx") }
        b.btnLongImg.setOnClickListener { export("longimg") }
        b.btnImages.setOnClickListener { export("img") }
        b.btnExcel.setOnClickListener { exportExcel() }
        b.btnEditCells.setOnClickListener {
            // Loading cells uses the same exporting guard, so it cannot overlap an export; the
            // finally block clears the flag even if loading throws.
            if (exporting) return@setOnClickListener
            exporting = true
            tvResult.text = L10n.t("识别表格…")
            lifecycleScope.launch {
                try { showEditResult(withContext(Dispatchers.IO) { loadExcelCells() }) } finally { exporting = false }
            }
        }
        b.btnIdCard.setOnClickListener { pickIdCard() }
        // Print options and thumbnails are added last, once the binding's containers exist.
        buildPrintOptions()
        refreshThumbs()
    }

    /** 打印尺寸模板、书刊拆页开关、加密 ZIP。 */
    private fun buildPrintOptions() {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val sizeButtons = ArrayList<Button>()
        // Repaints every size button: the one whose tag equals sizeKey is selected and fully
        // opaque, and the rest drop to 0.55 alpha.
        fun paint() = sizeButtons.forEach { it.isSelected = it.tag == sizeKey; it.alpha = if (it.tag == sizeKey) 1f else 0.55f }
        for (t in ScanPrint.templates()) {
            val bt = Button(this).apply {
                text = t.label; tag = t.key; isAllCaps = false
                setOnClickListener { sizeKey = t.key; paint() }
            }
            sizeButtons += bt; row.addView(bt)
        }
        // Initial paint, so the default key is highlighted before any tap; if no template has that
        // key, all buttons start dimmed.
        paint()
        b.printOptions.orientation = LinearLayout.VERTICAL
        // The size row scrolls sideways so any number of templates fits.
        b.printOptions.addView(HorizontalScrollView(this).apply { addView(row) })
        b.printOptions.addView(CheckBox(this).apply {
            text = L10n.t("书刊拆页（左右两页分开）")
            setOnCheckedChangeListener { _, on -> spreadMode = on }
        })
        b.printOptions.addView(Button(this).apply {
            text = L10n.t("加密 ZIP"); isAllCaps = false
            setOnClickListener { askZipPassword() }
        })
    }

    private fun export(kind: String) {
        // Taps are ignored while another job runs; the flag is set before launching, so a quick
        // second tap is dropped.
        if (exporting) return
        exporting = true
        tvResult.text = L10n.t("正在导出…")
        lifecycleScope.launch { runExport(kind) }
    }

    private fun exportExcel() {
        if (exporting) return
        exporting = true
        tvResult.text = L10n.t("正在导出…")
        lifecycleScope.launch {
            try {
                // grid is an out-value filled by exportExcelUri on the IO thread. A count above
                // zero selects the grid-lines message, and zero selects the plain rows-and-columns
                // one.
                val grid = AtomicInteger()
                val uri = withContext(Dispatchers.IO) { exportExcelUri(ScanSession.count(), grid) }
                if (uri != null) {
                    tvResult.text = if (grid.get() > 0) L10n.t("✅ Excel 已存到 下载/摆拍王扫描（按表格线分格）")
                    else L10n.t("✅ Excel 已存到 下载/摆拍王扫描（未检测到表格线，按行列出文字）")
                    share(uri)
                } else tvResult.text = L10n.t("❌ 导出失败，请重试")
            } catch (e: Throwable) {
                // Any throwable ends as a failure line; when it has no message, its class name is
                // shown instead.
                tvResult.text = String.format(L10n.t("❌ 导出失败：%s"), e.message ?: e.javaClass.simpleName)
            } finally { exporting = false }
        }
    }

    private fun askZipPassword() {
        if (exporting) return
        // The password field hides the typed characters.
        val et = EditText(this).apply {
            hint = L10n.t("设置解压密码"); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this).setTitle(L10n.t("加密 ZIP")).setView(et)
            .setPositiveButton(L10n.t("生成")) { _, _ ->
                if (et.text.isEmpty()) { toast(L10n.t("请输入密码")); return@setPositiveButton }
                // The guard is set only after a non-empty password is entered. An empty one shows
                // a toast, and the dialog still closes.
                exporting = true
                tvResult.text = L10n.t("正在加密打包…")
                // The EditText itself, not its text, is passed to exportSecureZip.
                lifecycleScope.launch { exportSecureZip(et) }
            }
            .setNegativeButton(L10n.t("取消"), null).show()
    }

    /** 证件拼页：选正面、反面两页，拼成一页加到最后。 */
    private fun pickIdCard() {
        val n = ScanSession.count()
        // A front and a back need two separate pages, so with fewer than two pages no dialog
        // opens.
        if (n < 2) { toast(L10n.t("至少需要两页（正面、反面）")); return }
        // Labels are 1-based for display, while the indices fi and bi from setItems are 0-based;
        // with 3 pages the labels read pages 1 to 3 and the picks are 0 to 2.
        val names = Array(n) { String.format(L10n.t("第 %s 页"), it + 1) }
        // The back dialog opens only after a front is chosen, so both indices are known when the
        // merge launches.
        AlertDialog.Builder(this).setTitle(L10n.t("选择正面")).setItems(names) { _, fi ->
            AlertDialog.Builder(this).setTitle(L10n.t("选择反面")).setItems(names) { _, bi ->
                lifecycleScope.launch { pickIdCardMerge(fi, bi) }
            }.show()
        }.show()
    }

    internal fun share(uri: Uri) {
        // 图片存相册时只带回张数，没有可分享的文件
        if (uri.scheme == "gallery") return
        val send = Intent(Intent.ACTION_SEND).apply {
            // The MIME type comes from the content resolver and falls back to any type when it is
            // unknown.
            type = contentResolver.getType(uri) ?: "*/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Grants the receiving app read access to the shared content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // runCatching drops a failure to start the chooser instead of crashing the screen.
        runCatching { startActivity(Intent.createChooser(send, L10n.t("分享"))) }
    }

    internal fun refreshThumbs() {
        // Rebuilds the strip from scratch, so calling it after pages change leaves no stale
        // thumbnails.
        b.thumbRow.removeAllViews()
        // Thumbnails are 72 dp squares; at density 3.0 that is 216 px each, with a 27 px margin
        // (one eighth) between them.
        val px = (72 * resources.displayMetrics.density).toInt()
        for (p in ScanSession.list()) {
            // Pages whose image cannot be decoded are skipped, so the strip can hold fewer views
            // than the session has pages.
            val bmp = ScanSession.decodeScaled(p.file, 240) ?: continue
            b.thumbRow.addView(ImageView(this).apply {
                setImageBitmap(bmp); scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = LinearLayout.LayoutParams(px, px).apply { marginEnd = px / 8 }
            })
        }
    }

    internal fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /** 表格单元格编辑：逐格可改，保存后 Excel 导出用改过的第一页。 */
    internal fun showCellEditor(cells: List<List<String>>) {
        tvResult.text = String.format(L10n.t("识别到 %s 行表格，可逐格修改"), cells.size)
        val table = TableLayout(this)
        // edits keeps one list of EditText per row, parallel to cells, so Save reads the grid back
        // in the same shape; each row keeps its own length.
        val edits = cells.map { row ->
            val tr = TableRow(this)
            val es = row.map { v -> EditText(this).apply { setText(v); minEms = 4; setTextColor(Color.BLACK) } }
            es.forEach { tr.addView(it) }
            table.addView(tr)
            es
        }
        // A vertical ScrollView wrapping a horizontal one lets wide and tall tables scroll both
        // ways.
        val box = android.widget.ScrollView(this).apply {
            addView(HorizontalScrollView(this@ScanExportActivity).apply { addView(table) },
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Cancel drops all edits; Save writes the edited grid as the cells of page index 0.
        AlertDialog.Builder(this).setTitle(L10n.t("编辑单元格")).setView(box)
            .setPositiveButton(L10n.t("保存")) { _, _ ->
                ScanSession.setExcelCells(0, edits.map { r -> r.map { it.text.toString() } })
                tvResult.text = L10n.t("✅ 单元格已保存，导出 Excel 时使用")
            }
            .setNegativeButton(L10n.t("取消"), null).show()
    }
}
