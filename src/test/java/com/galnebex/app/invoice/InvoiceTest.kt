/*
 * Drives the invoice capture and report screens under Robolectric and inspects the PDF and store
 * directly. Invoices are added through the activity's real picker request and edit dialog. A
 * report screen is built from the intent the capture screen starts. The helpers share one pattern:
 * find a view by the start of its text, click it, then idle the main looper so posted work runs
 * before the next assertion. Other tests call InvoicePdf and amountToChinese directly to check
 * page counts, image sizes and the amount wording.
 */
package com.galnebex.app.invoice

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galnebex.app.Launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InvoiceTest {
    /**
     * Walks the tree depth first, parent before children, collecting every view of the given
     * class. That order fixes the field indices fill relies on.
     */
    private fun <T : View> all(v: View, c: Class<T>): List<T> =
        (if (c.isInstance(v)) listOf(c.cast(v)!!) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), c) } else emptyList())
    /**
     * first throws NoSuchElementException when no TextView's text starts with the prefix, so a
     * missing label fails the test.
     */
    private fun Activity.view(text: String) = all(window.decorView, TextView::class.java).first { it.text.startsWith(text) }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Picks a picture through the activity's own picker request, then fills and saves the dialog. */
    private fun add(a: InvoiceCaptureActivity, amount: String, number: String, category: String) {
        a.view("＋ 添加发票").performClick()
        // peek leaves the request queued. Its requestCode is passed back so the result reaches the
        // branch the activity registered for it.
        val pick = shadowOf(a).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val png = File(a.cacheDir, "$number.png")
        // A solid 300x200 PNG written to the cache serves as the picked picture. It is named after
        // the invoice number, so two adds in one test write separate files.
        png.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // the picker's answer, handed to the activity's own onActivityResult
        ReflectionHelpers.callInstanceMethod<Unit>(a, "onActivityResult", ClassParameter.from(Int::class.javaPrimitiveType, pick.requestCode),
            ClassParameter.from(Int::class.javaPrimitiveType, Activity.RESULT_OK), ClassParameter.from(Intent::class.java, Intent().setData(Uri.fromFile(png))))
        fill(amount = amount, number = number, category = category)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
    }

    private fun fill(amount: String? = null, number: String? = null, category: String? = null) {
        // Among the dialog's EditTexts in tree order, indices 0, 2 and 3 take amount, number and
        // category; index 1 keeps whatever the dialog put there. A null argument leaves its field
        // untouched, which lets the edit test change only the amount.
        val f = all((ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).window!!.decorView, EditText::class.java)
        amount?.let { f[0].setText(it) }; number?.let { f[2].setText(it) }; category?.let { f[3].setText(it) }
    }

    private fun report(a: InvoiceCaptureActivity): ReportPreviewActivity {
        a.view("生成报销单").performClick()
        val next = shadowOf(a).nextStartedActivity
        // The intent the capture screen started is replayed into a new ReportPreviewActivity, and
        // settle gives its loading time to finish.
        val r = Robolectric.buildActivity(ReportPreviewActivity::class.java, next).setup().get()
        Launch.settle(800)
        return r
    }

    @Test
    fun twoInvoicesBecomeAReportPdf() {
        val a = Robolectric.buildActivity(InvoiceCaptureActivity::class.java).setup().get()
        add(a, "1000", "No1", "差旅")
        add(a, "234.56", "No2", "餐饮")
        // Both invoices' images must sit in one folder named batch_ plus the first invoice's
        // batchId, so adds from one capture screen share a batch.
        val batch = InvoiceStore.listInvoices(a).map { File(it.imagePath).parentFile!!.name }.distinct()
        assertEquals(listOf("batch_" + InvoiceStore.listInvoices(a)[0].batchId), batch)

        val r = report(a)
        // 1000 + 234.56 = 1234.56 over two invoices.
        assertEquals("共 2 张 · 合计 ¥1234.56", r.view("共").text.toString())
        r.view("导出 PDF 并分享").performClick()
        Launch.settle(3000)
        // single() fails unless the export left exactly one file in invoice_reports.
        val pdf = File(r.filesDir, "invoice_reports").listFiles()!!.single()
        // the table page, then one page per linked invoice picture
        assertTrue(pdf.readText(Charsets.ISO_8859_1).contains("/Count 3"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(r).nextStartedActivity.action)
        assertEquals(1, InvoiceStore.listReports(r).size)
        // back in the capture screen the saved report is listed
        Robolectric.buildActivity(InvoiceCaptureActivity::class.java).setup().get().view(pdf.name.substring(0, 9))
    }

    @Test
    fun editedAndDeletedInvoicesChangeTheReport() {
        val a = Robolectric.buildActivity(InvoiceCaptureActivity::class.java).setup().get()
        add(a, "50", "No1", "")
        add(a, "70", "No2", "")
        // The row is found by text containing No1, and then clicked by that full text to open its
        // edit dialog.
        a.view(all(a.window.decorView, TextView::class.java).first { it.text.contains("No1") }.text.toString()).performClick()
        fill(amount = "80.5")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        a.view(all(a.window.decorView, TextView::class.java).first { it.text.contains("No2") }.text.toString()).performClick()
        // The neutral button deletes No2, leaving only the 80.5 invoice, which is shown with two
        // decimals.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idle()
        assertEquals("共 1 张 · 合计 ¥80.50", a.view("共").text.toString())
        assertEquals("共 1 张 · 合计 ¥80.50", report(a).view("共").text.toString())
    }

    @Test
    fun theStoreKeepsOneOpenConnection() {
        val a = Robolectric.buildActivity(InvoiceCaptureActivity::class.java).setup().get()
        repeat(3) { InvoiceStore.listInvoices(a) }
        // getActiveDatabases is reached by reflection. Three listInvoices calls must leave exactly
        // one open handle on the poseright_invoices path.
        val open = ReflectionHelpers.callStaticMethod<List<SQLiteDatabase>>(SQLiteDatabase::class.java, "getActiveDatabases")
            .filter { it.isOpen && it.path == a.getDatabasePath("poseright_invoices").path }
        assertEquals(1, open.size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun reportPagesHoldTheTotalsAndPhotosAtPageSize() {
        val app = RuntimeEnvironment.getApplication()
        // 28 invoices of 10.0 each, with no image paths.
        val invs = (1..28).map { Invoice(id = it.toLong(), batchId = 1, imagePath = "", amount = 10.0, date = "2024-05-%02d".format(it), number = "No$it", category = "", note = "") }
        val pdf = InvoicePdf.build(app, invs, Report(linkedPages = false)).toString(Charsets.ISO_8859_1)
        // 28 rows: the three totals lines go on a second page, none below the last page's edge
        assertTrue(pdf.contains("/Count 2"))
        // The offset of 7 skips the stream marker and its newline. The JPEG after the last
        // /DCTDecode is decoded, and its bottom 40 rows must hold no pixel with red below 128.
        val at = pdf.indexOf("stream\n", pdf.lastIndexOf("/DCTDecode")) + 7
        val jpg = pdf.substring(at, pdf.indexOf("\nendstream", at)).toByteArray(Charsets.ISO_8859_1)
        val page = BitmapFactory.decodeByteArray(jpg, 0, jpg.size)
        assertFalse((page.height - 40 until page.height).any { y -> (0 until page.width).any { x -> Color.red(page.getPixel(x, y)) < 128 } })
        // a camera photo's page is decoded near page size, not at full size
        val photo = File(app.cacheDir, "photo.jpg")
        photo.outputStream().use { Bitmap.createBitmap(2600, 1800, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        val linked = InvoicePdf.build(app, listOf(invs[0].copy(imagePath = photo.path)), Report(template = 1)).toString(Charsets.ISO_8859_1)
        // A 2600x1800 photo halved in each dimension gives 1300x900.
        assertTrue(linked.contains("/Width 1300 /Height 900"))
    }

    @Test
    fun amountToChineseCoversZeroWholeJiaoAndFen() {
        // The cases cover zero, whole amounts, zeros inside and between the ten-thousand and
        // hundred-million groups, and jiao and fen with and without a zero in between.
        assertEquals("零元整", amountToChinese(0.0))
        assertEquals("壹佰元整", amountToChinese(100.0))
        assertEquals("壹拾万零叁佰元整", amountToChinese(100300.0))
        assertEquals("壹亿零壹元整", amountToChinese(100000001.0))
        assertEquals("壹仟贰佰叁拾肆元伍角陆分", amountToChinese(1234.56))
        assertEquals("壹仟零伍元零柒分", amountToChinese(1005.07))
        assertEquals("伍角", amountToChinese(0.5))
        assertEquals("叁元贰角", amountToChinese(3.2))
    }
}
