/*
 * Builds its screen in code around a single invoice batch. A restored batchId reopens that batch's
 * folder; otherwise InvoiceStore.newBatch creates a fresh batch. Picking an image copies it into
 * the folder and opens the edit dialog with a blank invoice. Saving, updating or deleting goes
 * through InvoiceStore, and then refresh rebuilds the summary, the invoice rows and the saved
 * report list. refresh also runs on every onResume, so a report made in ReportPreviewActivity
 * appears on return. The report button passes batchId on only when the batch holds invoices.
 */
package com.galnebex.app.invoice

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.galnebex.app.L10n

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 发票报销：一个批次里添加（系统选图）、编辑、删除发票，再生成报销单；下方列出已保存的报销单 */
class InvoiceCaptureActivity : AppCompatActivity() {
    /**
     * Stays 0 until onCreate sets it. It is saved across recreation so the same batch and folder
     * are reused instead of a new batch being started.
     */
    private var batchId = 0L
    private lateinit var dir: File
    private lateinit var tvSummary: TextView
    private lateinit var list: LinearLayout
    private lateinit var reports: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only an id above 0 counts as restored; a missing bundle or key gives 0, which leads to a
        // new batch.
        val saved = savedInstanceState?.getLong("batchId", 0L) ?: 0L
        // Rebuilds the batch folder path under invoicesDir and creates the folder again if it is
        // absent.
        if (saved > 0) { batchId = saved; dir = File(InvoiceStore.invoicesDir(this), "batch_$saved").also { it.mkdirs() } }
        else InvoiceStore.newBatch(this).let { (id, d) -> batchId = id; dir = d }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.rgb(247, 248, 250)) }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(px(16), px(14), px(16), px(14)); gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply { text = L10n.t("‹ 返回"); textSize = 16f; setTextColor(Color.rgb(15, 155, 142)); setPadding(0, 0, px(24), 0); setOnClickListener { finish() } })
            addView(TextView(context).apply { text = L10n.t("发票报销"); textSize = 20f; setTextColor(Color.rgb(26, 32, 40)) })
        }
        root.addView(bar)
        tvSummary = TextView(this).apply { textSize = 15f; setTextColor(Color.rgb(90, 100, 112)); setPadding(px(24), px(4), px(24), px(12)) }
        root.addView(tvSummary)

        val group = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(px(20), px(8), px(20), px(16)) }
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        reports = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        group.addView(list)
        group.addView(Button(this).apply {
            text = L10n.t("＋ 添加发票（选图）")
            setOnClickListener { startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_PICK) }
        })
        group.addView(TextView(this).apply { text = L10n.t("已保存的报销单"); textSize = 14f; setTextColor(Color.rgb(125, 136, 148)); setPadding(0, px(18), 0, px(6)) })
        group.addView(reports)
        // A height of 0 with weight 1 lets the scroll area fill the space left between the header
        // and the bottom button.
        root.addView(ScrollView(this).apply { setBackgroundColor(Color.WHITE); addView(group) }, LinearLayout.LayoutParams(-1, 0, 1f))

        root.addView(Button(this).apply {
            text = L10n.t("生成报销单"); setBackgroundColor(Color.rgb(15, 155, 142)); setTextColor(Color.WHITE)
            setOnClickListener {
                // An empty batch gets a toast instead of the report screen.
                if (InvoiceStore.listInvoices(this@InvoiceCaptureActivity, batchId).isEmpty()) toast(L10n.t("没有发票"))
                else startActivity(Intent(this@InvoiceCaptureActivity, ReportPreviewActivity::class.java).putExtra("batchId", batchId))
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(px(16), px(8), px(16), px(20)) })
        setContentView(root)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("batchId", batchId)
    }

    /** Back from ReportPreviewActivity the new report shows in the list. */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    @Deprecated("startActivityForResult is what the tree uses")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, a different request code, or a result without a URI is ignored.
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || uri == null) return
        // The picture is copied into the batch's folder, where the report reads it from.
        val f = File(dir, "inv_${System.currentTimeMillis()}.jpg")
        // If openInputStream returns null, the !! throws, and runCatching turns that into a
        // failure just as it does with an IO error.
        val ok = runCatching { contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } } }.isSuccess
        if (!ok) { toast(L10n.t("图片读取失败")); return }
        // The new invoice has id 0, so edit leaves the amount empty and its save inserts rather
        // than updates; the date defaults to today in yyyy-MM-dd form.
        edit(Invoice(batchId = batchId, imagePath = f.absolutePath, amount = 0.0,
            date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), number = "", category = "", note = ""))
    }

    /** Enters or edits an invoice's fields; an invoice with an id can also be deleted here. */
    private fun edit(inv: Invoice) {
        fun field(hint: String, value: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply { this.hint = hint; setText(value); inputType = type }
        // Only saved invoices show their amount, formatted to two decimals with a dot whatever the
        // locale; a new invoice leaves the field empty so its hint shows.
        val amount = field(L10n.t("金额"), if (inv.id > 0) String.format(Locale.US, "%.2f", inv.amount) else "",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val date = field(L10n.t("日期"), inv.date)
        val number = field(L10n.t("票据号码"), inv.number)
        val category = field(L10n.t("费用类型"), inv.category)
        val note = field(L10n.t("备注"), inv.note)
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(px(20), px(8), px(20), 0)
            listOf(amount, date, number, category, note).forEach { addView(it) }
        }
        val dlg = AlertDialog.Builder(this).setTitle(L10n.t("编辑发票")).setView(form)
            .setPositiveButton(L10n.t("保存")) { _, _ ->
                val v = inv.copy(amount = amount.text.toString().trim().toDoubleOrNull() ?: 0.0, date = date.text.toString().trim(),
                    number = number.text.toString().trim(), category = category.text.toString().trim(), note = note.text.toString().trim())
                // An empty or unparsable amount is stored as 0.0; an id above 0 chooses update
                // over insert.
                if (v.id > 0) InvoiceStore.updateInvoice(this, v) else InvoiceStore.saveInvoice(this, v)
                refresh()
            }
            .setNegativeButton(L10n.t("取消"), null)
        // Delete is offered only for invoices that already have an id.
        if (inv.id > 0) dlg.setNeutralButton(L10n.t("删除")) { _, _ -> InvoiceStore.deleteInvoice(this, inv.id); refresh() }
        dlg.show()
    }

    private fun refresh() {
        val invs = InvoiceStore.listInvoices(this, batchId)
        // Counts and sums the whole batch; for example, amounts 12.5 and 30 give 2 and ¥42.50 in
        // the translated template's two %s slots.
        tvSummary.text = L10n.t("共 %s 张 · 合计 ¥%s").format(invs.size.toString(), String.format(Locale.US, "%.2f", invs.sumOf { it.amount }))
        list.removeAllViews()
        for (inv in invs) list.addView(TextView(this).apply {
            // A blank category shows as the translated fallback label, and tapping a row reopens
            // the edit dialog for that invoice.
            text = "${inv.date}  ${inv.category.ifBlank { L10n.t("其他") }}  ¥${String.format(Locale.US, "%.2f", inv.amount)}  ${inv.number}"
            textSize = 16f; setTextColor(Color.rgb(26, 32, 40)); setPadding(px(8), px(14), px(8), px(14))
            setOnClickListener { edit(inv) }
        })
        reports.removeAllViews()
        // Report times are shown in the device's default time zone, with Locale.US digits.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        for (r in InvoiceStore.listReports(this)) reports.addView(TextView(this).apply {
            text = "${r.title}  ${fmt.format(Date(r.createdAt))}"
            textSize = 14f; setTextColor(Color.rgb(90, 100, 112)); setPadding(px(8), px(8), px(8), px(8))
        })
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * Converts dp to pixels, truncating; for example, 16 at density 2.75 gives 44.
     */
    private fun px(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * The request code that onActivityResult checks to recognise the image pick.
     */
    companion object { private const val REQ_PICK = 41 }
}
