/*
 * Lets the user pick one of three report templates and choose whether invoices share pages with
 * the report, shows the batch's invoice count and total, then builds a PDF of that batch and
 * offers it through a share chooser. onCreate builds every view in code and ends by calling
 * refreshTemplate and loadSummary. Clicks only update the template and linked fields, which
 * exportPdf reads when it runs. Store and PDF work run on the IO dispatcher inside lifecycleScope
 * and switch to Main for every view or Toast change.
 */
package com.galnebex.app.invoice

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.galnebex.app.L10n

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 生成报销单：模板三方案 + 关联发票/不关联（连页）+ 导出 PDF 无水印并分享 */
class ReportPreviewActivity : AppCompatActivity() {
    /**
     * Read from the "batchId" extra and is 0 when the extra is absent; it is passed to
     * InvoiceStore unchanged.
     */
    private var batchId = 0L
    /**
     * Index 0 to 2 of the selected template, also used to build the exported file's title.
     */
    private var template = 0
    /**
     * Mirrors the switch, which starts checked, so an export defaults to linked pages.
     */
    private var linked = true
    /**
     * Rows are added in index order, so position i matches template i in refreshTemplate.
     */
    private val templateViews = ArrayList<TextView>()
    private lateinit var tvSummary: TextView
    private lateinit var group: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        batchId = intent.getLongExtra("batchId", 0L)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.rgb(247, 248, 250)) }

        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(px(16), px(14), px(16), px(14)); gravity = Gravity.CENTER_VERTICAL
            val back = TextView(this@ReportPreviewActivity).apply { text = L10n.t("‹ 返回"); textSize = 16f; setTextColor(Color.rgb(15, 155, 142)); setPadding(0, 0, px(24), 0); setOnClickListener { finish() } }
            val title = TextView(this@ReportPreviewActivity).apply { text = L10n.t("生成报销单"); textSize = 20f; setTextColor(Color.rgb(26, 32, 40)) }
            addView(back); addView(title)
        }
        root.addView(bar)

        tvSummary = TextView(this).apply { textSize = 15f; setTextColor(Color.rgb(90, 100, 112)); setPadding(px(24), px(4), px(24), px(12)) }
        root.addView(tvSummary)

        val scroll = ScrollView(this).apply { setBackgroundColor(Color.WHITE) }
        group = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(px(20), px(16), px(20), px(16)) }
        scroll.addView(group)
        // Height 0 with weight 1 gives the scroll area the space left over, which keeps the export
        // button at the bottom.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        group.addView(sectionTitle(L10n.t("选择模板")))
        for (t in 0 until ReportTemplate.COUNT) {
            val row = TextView(this).apply {
                text = templateName(t); textSize = 16f; setPadding(px(18), px(14), px(18), px(14))
                // Captures the loop value t, so each row selects its own index.
                setOnClickListener { template = t; refreshTemplate() }
            }
            templateViews.add(row); group.addView(row)
        }

        // 关联开关
        val swRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(px(18), px(16), px(18), px(16))
            val lab = TextView(context).apply { text = L10n.t("报销单与发票连页显示"); textSize = 16f; layoutParams = LinearLayout.LayoutParams(0, -1, 1f) }
            // Only stores the state; nothing redraws until exportPdf reads it.
            val sw = Switch(this@ReportPreviewActivity).apply { isChecked = true; setOnCheckedChangeListener { _, c -> linked = c } }
            addView(lab); addView(sw)
        }
        group.addView(swRow)

        val hint = TextView(this).apply { text = L10n.t("本功能完全免费 · 导出 PDF 无水印"); textSize = 13f; setTextColor(Color.rgb(15, 155, 142)); setPadding(px(18), px(8), px(18), px(18)) }
        group.addView(hint)

        val export = Button(this).apply { text = L10n.t("导出 PDF 并分享"); setBackgroundColor(Color.rgb(15, 155, 142)); setTextColor(Color.WHITE); setOnClickListener { exportPdf() } }
        root.addView(export, LinearLayout.LayoutParams(-1, -2).apply { setMargins(px(16), px(8), px(16), px(20)) })
        setContentView(root)
        // Paints the first selection, because the rows were created without a marker or highlight.
        refreshTemplate()
        loadSummary()
    }

    /**
     * Converts dp to pixels and truncates: 16 at density 2.75 gives 44.
     */
    private fun px(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun sectionTitle(s: String) = TextView(this).apply { text = s; textSize = 14f; setTextColor(Color.rgb(125, 136, 148)); setPadding(px(18), px(18), px(18), px(6)) }
    private fun templateName(i: Int) = if (L10n.lang == "en") ReportTemplate.labelEn(i) else L10n.t(ReportTemplate.label(i))

    private fun refreshTemplate() {
        for (i in templateViews.indices) {
            val sel = i == template
            templateViews[i].setBackgroundColor(if (sel) Color.rgb(230, 246, 244) else Color.WHITE)
            templateViews[i].setTextColor(if (sel) Color.rgb(15, 155, 142) else Color.rgb(26, 32, 40))
            // Rewrites the text on every call so the filled or hollow marker follows the
            // selection.
            templateViews[i].text = (if (sel) "● " else "○ ") + templateName(i)
        }
    }

    private fun loadSummary() {
        lifecycleScope.launch(Dispatchers.IO) {
            val invs = InvoiceStore.listInvoices(this@ReportPreviewActivity, batchId)
            val total = invs.sumOf { it.amount }
            withContext(Dispatchers.Main) {
                // Locale.US with two decimals keeps the separator a dot: a total of 1234.5 shows
                // as "1234.50".
                tvSummary.text = L10n.t("共 %s 张 · 合计 ¥%s").format(invs.size.toString(), String.format(Locale.US, "%.2f", total))
            }
        }
    }

    private fun exportPdf() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val invs = InvoiceStore.listInvoices(this@ReportPreviewActivity, batchId)
                // An empty batch stops here with a Toast, before any file is written or report
                // saved.
                if (invs.isEmpty()) { withContext(Dispatchers.Main) { Toast.makeText(this@ReportPreviewActivity, L10n.t("没有发票"), Toast.LENGTH_SHORT).show() }; return@launch }
                // The title is the current date as year, month and day digits, an underscore, then
                // the template label; it names the saved file.
                val title = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()) + "_" + L10n.t(ReportTemplate.label(template))
                val rep = Report(title = title, template = template, linkedPages = linked)
                // Bytes are built, then saved, then the report is recorded, so a failure in build
                // or save leaves no saved report.
                val bytes = InvoicePdf.build(this@ReportPreviewActivity, invs, rep)
                val f = InvoicePdf.savePdf(this@ReportPreviewActivity, bytes, title)
                InvoiceStore.saveReport(this@ReportPreviewActivity, rep)
                withContext(Dispatchers.Main) { sharePdf(f) }
            } catch (t: Throwable) {
                // Every Throwable ends here, including one from saveReport after the file exists;
                // the message is inserted with replace rather than format, and a null message
                // leaves it empty.
                withContext(Dispatchers.Main) { Toast.makeText(this@ReportPreviewActivity, L10n.t("导出失败：%s").replace("%s", t.message ?: ""), Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun sharePdf(f: File) {
        try {
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // configured for this app, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(this, "${applicationContext.packageName}.fileprovider", f)
            // The read grant lets the receiving app open the content URI.
            val intent = Intent(Intent.ACTION_SEND).apply { type = "application/pdf"; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            startActivity(Intent.createChooser(intent, L10n.t("分享报销单")))
        } catch (t: Throwable) {
            // Reached when no URI can be made or no activity can take the chooser; the file was
            // already saved by exportPdf, so the message reports success.
            Toast.makeText(this, L10n.t("导出成功，文件已保存"), Toast.LENGTH_SHORT).show()
        }
    }
}
