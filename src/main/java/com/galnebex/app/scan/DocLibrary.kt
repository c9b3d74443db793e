/*
 * Stores scanned documents by copying each scan's page JPGs into their own folder under
 * filesDir/documents and keeping one SQLite row per document with its title, category, OCR text,
 * folder path and tags. save copies the files first and inserts the row second. If either step
 * throws, it deletes the folder, so a failed save leaves no files behind. The millisecond
 * timestamp taken in save serves as the primary key and is also part of the folder name. Every
 * public call opens its own database through db and closes it before returning.
 */
package com.galnebex.app.scan

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galnebex.app.L10n
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * 极简文档库：SQLite 元数据 + 文件夹存 JPG 页。
 *
 * 表结构（v2 加 tags）：
 *   _id, title, category(自动归类), page_count, ocr_text, dir, created_at, tags(逗号分隔)
 *
 * 物理目录：filesDir/documents/doc_<id>/p1.jpg, p2.jpg, ...
 */
object DocLibrary {

    private const val DB_VER = 2
    private const val DB_NAME = "galnebex_docs"
    private const val TBL = "documents"

    data class Doc(
        val id: Long,
        val title: String,
        val category: String,
        val pageCount: Int,
        val text: String,
        val dir: String,
        val createdAt: Long,
        val tags: List<String> = emptyList(),
    )

    /**
     * Builds a new helper on each call. The caller owns the returned database and must close it;
     * every caller here does so in a finally block.
     */
    private fun db(ctx: Context): SQLiteDatabase {
        return Db(ctx).writableDatabase
    }

    /**
     * Creates the folder lazily and ignores the result of mkdirs.
     */
    private fun docsDir(ctx: Context): File {
        val d = File(ctx.applicationContext.filesDir, "documents")
        if (!d.exists()) d.mkdirs()
        return d
    }

    /**
     * 保存一份扫描。
     * @param srcFiles 页文件
     * @param texts 对应每页的 OCR block 列表
     * @param title 标题
     * @param mode 拍摄模式，用于自动归类
     */
    fun save(
        ctx: Context,
        srcFiles: List<File>,
        texts: List<List<ScanOcr.Block>>,
        title: String,
        mode: Int,
    ): Long {
        // An empty page list returns the same -1 that save uses for failure.
        if (srcFiles.isEmpty()) return -1
        val id = System.currentTimeMillis()
        val d = File(docsDir(ctx), "doc_$id")
        // mkdirs returns false if the folder already exists. Two saves in the same millisecond
        // therefore produce the same id, and the second one returns -1 before copying anything.
        if (!d.mkdirs()) return -1

        try {
            // 拷贝页面文件到文档目录
            srcFiles.forEachIndexed { i, src ->
                if (!src.exists()) return@forEachIndexed
                // Pages are named by their position in srcFiles, so skipped missing sources leave
                // gaps. For example, with three sources where the second is missing, p1 and p3 are
                // written but page_count is still 3.
                val dst = File(d, "p${i + 1}.jpg")
                FileOutputStream(dst).use { out ->
                    FileInputStream(src).use { input -> input.copyTo(out) }
                }
            }

            // 拼接 OCR 全文（逐块用换行分隔）
            val text = texts.flatMap { it }.joinToString("\n") { ScanOcr.plainText(listOf(it)) }

            // 拍照模式优先，否则按内容关键词归类
            val category = guessCategory(title, text, mode)

            val cv = ContentValues().apply {
                put("_id", id)
                put("title", title)
                put("category", category)
                put("page_count", srcFiles.size)
                put("ocr_text", text)
                put("dir", d.absolutePath)
                // Reads the clock again, so created_at can be a few milliseconds later than the
                // id. list sorts by created_at.
                put("created_at", System.currentTimeMillis())
            }
            val w = db(ctx)
            try {
                // No tags are set here, so the column takes its default of ''. A failed insert is
                // caught below and removes the copied pages.
                w.insertOrThrow(TBL, null, cv)
            } finally { w.close() }
            return id
        } catch (t: Throwable) {
            d.deleteRecursively()
            return -1
        }
    }

    // 归类：先看拍照模式，再按内容关键词从强到弱匹配，命中即定
    private fun guessCategory(title: String, text: String, mode: Int): String {
        // Title and OCR text are joined so that a keyword found in either one counts.
        val t = "$title $text"
        // The first matching branch wins. A capture mode overrides the content. A text matching
        // both the first and second keyword patterns gets the first category.
        return when {
            mode == ScanSession.MODE_ID -> L10n.t("证件")   // 拍照证件模式 → 证件
            mode == ScanSession.MODE_PAPER -> L10n.t("试卷")
            Regex("合同|协议|甲方|乙方|签署").containsMatchIn(t) -> L10n.t("合同")
            Regex("发票|收据|金额|￥|¥|小票|票据|合计").containsMatchIn(t) -> L10n.t("票据")
            Regex("身份证|护照|驾驶证|营业执照").containsMatchIn(t) -> L10n.t("证件")
            else -> L10n.t("文档")
        }
    }

    /** 解析逗号分隔的 tags 字串 */
    private fun splitTags(raw: String?): List<String> =
        (raw ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    fun list(ctx: Context, category: String = L10n.t("全部"), query: String = ""): List<Doc> =
        list(ctx, category, query, "")

    /** 带标签过滤的列表。tagFilter 为空、"全部" 或 "全部标签" 时不按标签筛选 */
    fun list(ctx: Context, category: String, query: String, tagFilter: String): List<Doc> {
        val r = db(ctx)
        return try {
            val cols = arrayOf("_id", "title", "category", "page_count", "ocr_text", "dir", "created_at", "tags")
            // Starting from the always-true 1=1 lets each optional filter be appended as " AND
            // ..." without special-casing the first one.
            val where = StringBuilder("1=1")
            val args = ArrayList<String>()
            if (category != L10n.t("全部")) {
                where.append(" AND category=?"); args.add(category)
            }
            if (query.isNotBlank()) {
                where.append(" AND (title LIKE ? OR ocr_text LIKE ?)")
                val q = "%$query%"
                args.add(q); args.add(q)
            }
            if (tagFilter.isNotBlank() && tagFilter != L10n.t("全部") && tagFilter != L10n.t("全部标签")) {
                // 用 ',tag,' 包裹匹配，避免 "发票" 误中 "发票2"
                where.append(" AND (',' || tags || ',') LIKE ?")
                // The stored tags are wrapped in commas too, so the first and last tags also
                // match. For example, "x,y" becomes ",x,y," and matches "%,x,%". This relies on
                // tags being stored without spaces, which setTags ensures by trimming.
                args.add("%,$tagFilter,%")
            }
            r.query(TBL, cols, where.toString(), args.toTypedArray(),
                null, null, "created_at DESC").use { c ->
                val out = ArrayList<Doc>()
                while (c.moveToNext()) {
                    // The cursor column indices follow the order of cols.
                    out.add(Doc(
                        id = c.getLong(0),
                        title = c.getString(1),
                        category = c.getString(2),
                        pageCount = c.getInt(3),
                        text = c.getString(4) ?: "",
                        dir = c.getString(5),
                        createdAt = c.getLong(6),
                        tags = splitTags(c.getString(7)),
                    ))
                }
                out
            }
        } catch (t: Throwable) {
            // Any database error yields an empty list, which looks the same as no matches.
            emptyList()
        } finally {
            r.close()
        }
    }

    /** 更新一份文档的标签。tags 去空去重 */
    fun setTags(ctx: Context, docId: Long, tags: List<String>): Boolean {
        // For example, ["a ", " ", "a", "b"] becomes "a,b", and an empty list stores "".
        val clean = tags.map { it.trim() }.filter { it.isNotEmpty() }.distinct().joinToString(",")
        val w = db(ctx)
        return try {
            val cv = ContentValues().apply { put("tags", clean) }
            // Returns true only if a row with that id existed.
            w.update(TBL, cv, "_id=?", arrayOf(docId.toString())) > 0
        } catch (t: Throwable) { false } finally { w.close() }
    }

    /** 全部标签（去重，按出现频次降序，同频按名称升序） */
    fun allTags(ctx: Context): List<String> {
        val r = db(ctx)
        return try {
            val freq = HashMap<String, Int>()
            r.rawQuery("SELECT tags FROM $TBL", null).use { c ->
                while (c.moveToNext()) {
                    splitTags(c.getString(0)).forEach {
                        freq[it] = (freq[it] ?: 0) + 1
                    }
                }
            }
            // For example, counts {x:2, a:1, b:2} give b, x, a.
            freq.toList().sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
                .map { it.first }
        } catch (t: Throwable) {
            emptyList()
        } finally {
            r.close()
        }
    }

    /**
     * Maps each stored category to its document count. The LinkedHashMap keeps whatever order the
     * GROUP BY query returns.
     */
    fun categories(ctx: Context): Map<String, Int> {
        val r = db(ctx)
        return try {
            val m = LinkedHashMap<String, Int>()
            r.rawQuery("SELECT category, COUNT(*) FROM $TBL GROUP BY category", null).use {
                while (it.moveToNext()) m[it.getString(0)] = it.getInt(1)
            }
            m
        } catch (t: Throwable) {
            emptyMap()
        } finally { r.close() }
    }

    fun pageFiles(doc: Doc): List<File> {
        val d = File(doc.dir)
        // Probes p1..pCount and keeps only the files that exist, so gaps left by save are dropped.
        return (1..doc.pageCount).map { File(d, "p$it.jpg") }.filter { it.exists() }
    }

    fun delete(ctx: Context, doc: Doc) {
        val w = db(ctx)
        // Nothing is caught here. If the row delete throws, the database is still closed, the
        // exception propagates, and the folder is kept.
        try { w.delete(TBL, "_id=?", arrayOf(doc.id.toString())) } finally { w.close() }
        File(doc.dir).deleteRecursively()
    }

    /**
     * Uses the application context, so the helper does not hold an activity.
     */
    private class Db(ctx: Context) : SQLiteOpenHelper(ctx.applicationContext, DB_NAME, null, DB_VER) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE $TBL (
                _id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                category TEXT NOT NULL,
                page_count INTEGER NOT NULL,
                ocr_text TEXT NOT NULL,
                dir TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                tags TEXT NOT NULL DEFAULT ''
            )"""
            )
            db.execSQL("CREATE INDEX idx_docs_cat ON $TBL(category)")
            db.execSQL("CREATE INDEX idx_docs_time ON $TBL(created_at DESC)")
        }
        override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
            // Gives version 1 databases the same tags column and '' default that onCreate
            // declares.
            if (old < 2) db.execSQL("ALTER TABLE $TBL ADD COLUMN tags TEXT NOT NULL DEFAULT ''")
        }
    }
}
