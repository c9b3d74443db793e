/*
 * Keeps invoices and reports in a local SQLite database and gives each batch of invoice images its
 * own directory under app storage. Every read and write goes through db, which lazily builds one
 * shared helper, so callers never open or close the database themselves. A typical flow calls
 * newBatch to get an id and a folder, saves image files there, then stores one row per invoice
 * with that batch id, so listInvoices can later filter by it. Reports are stored separately and
 * are not linked to invoices by any column.
 */
package com.galnebex.app.invoice

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * 报销单本地持久化（SQLite + 图片文件）。
 * 表：invoices（发票）/ reports（报销单）。
 */
object InvoiceStore {

    private const val DB_NAME = "poseright_invoices"
    private const val DB_VER = 1
    private const val TBL_INV = "invoices"
    private const val TBL_REP = "reports"

    /**
     * One helper per application, whose connection stays open and is shared by every call; the
     * first open of the file runs onCreate, and a version change runs onUpgrade.
     */
    private var helper: Db? = null
    private var helperApp: Context? = null
    @Synchronized private fun db(ctx: Context): SQLiteDatabase {
        // The application context is compared by identity; a different one closes the old helper
        // and builds a new one, while the same one reuses the cached connection.
        if (helperApp !== ctx.applicationContext) { helper?.close(); helper = Db(ctx); helperApp = ctx.applicationContext }
        return helper!!.writableDatabase
    }

    fun invoicesDir(ctx: Context): File =
        File(ctx.applicationContext.filesDir, "invoices").also {
            // mkdirs runs only when the folder is missing, so repeated calls return the same
            // directory without side effects.
            if (!it.exists()) it.mkdirs()
        }

    /** 创建一个新的批次，返回 批次ID 与 图片目录 */
    fun newBatch(ctx: Context): Pair<Long, File> {
        // The batch id comes from the clock in milliseconds and also names the folder, so id 42
        // gives the directory batch_42.
        val bid = System.currentTimeMillis()
        val dir = File(invoicesDir(ctx), "batch_$bid").also { it.mkdirs() }
        return bid to dir
    }

    // ------------------ 发票 CRUD ------------------

    fun saveInvoice(ctx: Context, inv: Invoice): Long {
        val cv = ContentValues().apply {
            put("batch_id", inv.batchId)
            put("image_path", inv.imagePath)
            put("amount", inv.amount)
            put("inv_date", inv.date)
            put("number", inv.number)
            put("category", inv.category)
            put("note", inv.note)
            // A createdAt of zero or less is replaced with the current time when the row is
            // written.
            put("created_at", if (inv.createdAt > 0) inv.createdAt else System.currentTimeMillis())
        }
        // Returns the new row's _id, or -1 if SQLite rejects the insert.
        return db(ctx).insert(TBL_INV, null, cv)
    }

    /**
     * Only the five editable fields are rewritten; batch_id, image_path and created_at keep their
     * stored values, and an id that matches no row changes nothing.
     */
    fun updateInvoice(ctx: Context, inv: Invoice) {
        val cv = ContentValues().apply {
            put("amount", inv.amount)
            put("inv_date", inv.date)
            put("number", inv.number)
            put("category", inv.category)
            put("note", inv.note)
        }
        db(ctx).update(TBL_INV, cv, "_id=?", arrayOf(inv.id.toString()))
    }

    fun deleteInvoice(ctx: Context, id: Long) {
        db(ctx).delete(TBL_INV, "_id=?", arrayOf(id.toString()))
    }

    fun listInvoices(ctx: Context, batchId: Long? = null): List<Invoice> {
        // A null batchId lists every batch. inv_date is sorted as text, so the order is
        // chronological only when dates share a fixed-width, year-first format. Ties fall back to
        // number and then to _id.
        val cur: Cursor = if (batchId == null) {
            db(ctx).rawQuery(
                "SELECT * FROM $TBL_INV ORDER BY inv_date ASC, number ASC, _id ASC", null
            )
        } else {
            db(ctx).rawQuery(
                "SELECT * FROM $TBL_INV WHERE batch_id=? ORDER BY inv_date ASC, number ASC, _id ASC",
                arrayOf(batchId.toString())
            )
        }
        val out = mutableListOf<Invoice>()
        // use closes the cursor even if reading a column throws.
        cur.use {
            while (it.moveToNext()) {
                out.add(
                    Invoice(
                        id = it.getLong(it.getColumnIndexOrThrow("_id")),
                        batchId = it.getLong(it.getColumnIndexOrThrow("batch_id")),
                        imagePath = it.getString(it.getColumnIndexOrThrow("image_path")),
                        amount = it.getDouble(it.getColumnIndexOrThrow("amount")),
                        date = it.getString(it.getColumnIndexOrThrow("inv_date")),
                        number = it.getString(it.getColumnIndexOrThrow("number")),
                        category = it.getString(it.getColumnIndexOrThrow("category")),
                        note = it.getString(it.getColumnIndexOrThrow("note")),
                        createdAt = it.getLong(it.getColumnIndexOrThrow("created_at"))
                    )
                )
            }
        }
        return out
    }

    // ------------------ 报销单 CRUD ------------------

    fun saveReport(ctx: Context, rep: Report): Long {
        val cv = ContentValues().apply {
            put("title", rep.title)
            put("template", rep.template)
            // The boolean is stored as 1 or 0, and listReports reads it back as true only for 1.
            put("linked_pages", if (rep.linkedPages) 1 else 0)
            put("created_at", if (rep.createdAt > 0) rep.createdAt else System.currentTimeMillis())
        }
        return db(ctx).insert(TBL_REP, null, cv)
    }

    fun listReports(ctx: Context): List<Report> {
        val cur = db(ctx).rawQuery(
            "SELECT * FROM $TBL_REP ORDER BY created_at DESC", null
        )
        val out = mutableListOf<Report>()
        cur.use {
            while (it.moveToNext()) {
                out.add(
                    Report(
                        id = it.getLong(it.getColumnIndexOrThrow("_id")),
                        title = it.getString(it.getColumnIndexOrThrow("title")),
                        template = it.getInt(it.getColumnIndexOrThrow("template")),
                        linkedPages = it.getInt(it.getColumnIndexOrThrow("linked_pages")) == 1,
                        createdAt = it.getLong(it.getColumnIndexOrThrow("created_at"))
                    )
                )
            }
        }
        return out
    }

    private class Db(ctx: Context) : SQLiteOpenHelper(ctx.applicationContext, DB_NAME, null, DB_VER) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE $TBL_INV (
                    _id INTEGER PRIMARY KEY AUTOINCREMENT,
                    batch_id INTEGER NOT NULL,
                    image_path TEXT NOT NULL,
                    amount REAL NOT NULL,
                    inv_date TEXT NOT NULL,
                    number TEXT NOT NULL,
                    category TEXT NOT NULL,
                    note TEXT NOT NULL,
                    created_at INTEGER NOT NULL
                )"""
            )
            // This index serves the batch_id filter in listInvoices.
            db.execSQL("CREATE INDEX idx_inv_batch ON $TBL_INV(batch_id)")
            db.execSQL(
                """CREATE TABLE $TBL_REP (
                    _id INTEGER PRIMARY KEY AUTOINCREMENT,
                    title TEXT NOT NULL,
                    template INTEGER NOT NULL,
                    linked_pages INTEGER NOT NULL,
                    created_at INTEGER NOT NULL
                )"""
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // 版本升级时直接删表重建。
            db.execSQL("DROP TABLE IF EXISTS $TBL_INV")
            db.execSQL("DROP TABLE IF EXISTS $TBL_REP")
            // Both tables are dropped before being recreated, so every stored invoice and report
            // is lost on a version change.
            onCreate(db)
        }
    }
}
