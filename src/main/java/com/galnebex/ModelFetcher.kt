package com.galnebex

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Fetches the on-device models: the manifest on the app's server names each model's file,
 * SHA-256 and size; a downloaded file is kept only when both match, and reused after that.
 */
object ModelFetcher {
    /** The server the models come from; PoseRightApp sets it from R.string.pay_api_base. */
    @Volatile var base: String = ""

    data class Meta(val url: String, val sha256: String, val size: Long)
    data class Result(val file: File?, val error: String?)

    /** The manifest, or null when the server cannot be reached. */
    fun fetchManifest(): JSONObject? = try {
        val c = URL("$base/models/manifest.json").openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 15000
        try {
            if (c.responseCode == 200) JSONObject(c.inputStream.bufferedReader().readText()) else null
        } finally { c.disconnect() }
    } catch (_: Exception) { null }

    /** The model's entry under "models" in the manifest, else the caller's fallback. */
    fun readMeta(manifest: JSONObject?, key: String, localName: String, fallbackSha256: String, fallbackSize: Long): Meta {
        val o = manifest?.optJSONObject("models")?.optJSONObject(key)
        val url = o?.optString("url")?.takeIf { it.isNotEmpty() } ?: "/models/$localName"
        return Meta(
            if (url.startsWith("http")) url else base + url,
            o?.optString("sha256")?.takeIf { it.isNotEmpty() } ?: fallbackSha256,
            o?.optLong("size", fallbackSize) ?: fallbackSize
        )
    }

    fun ensure(ctx: Context, localName: String, meta: Meta, onProgress: ((Float) -> Unit)? = null): Result {
        val dir = File(ctx.filesDir, "models").apply { mkdirs() }
        val dst = File(dir, localName)
        if (dst.exists() && matches(dst, meta)) { onProgress?.invoke(1f); return Result(dst, null) }
        val part = File(dir, "$localName.part")
        try {
            val c = URL(meta.url).openConnection() as HttpURLConnection
            c.connectTimeout = 8000; c.readTimeout = 30000
            try {
                if (c.responseCode != 200) return Result(null, "HTTP ${c.responseCode}")
                val total = if (meta.size > 0) meta.size else c.contentLengthLong
                c.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024); var done = 0L
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            out.write(buf, 0, n); done += n
                            if (total > 0) onProgress?.invoke((done.toFloat() / total).coerceAtMost(1f))
                        }
                    }
                }
            } finally { c.disconnect() }
            if (!matches(part, meta)) { part.delete(); return Result(null, "校验失败：$localName") }
            dst.delete()
            if (!part.renameTo(dst)) return Result(null, "保存失败：$localName")
            onProgress?.invoke(1f)
            return Result(dst, null)
        } catch (e: Exception) {
            part.delete()
            return Result(null, "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** An empty SHA-256 or a size of 0 in the meta is not checked. */
    private fun matches(f: File, meta: Meta): Boolean {
        if (meta.size > 0 && f.length() != meta.size) return false
        if (meta.sha256.isEmpty()) return true
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s -> val b = ByteArray(64 * 1024); while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) } }
        return md.digest().joinToString("") { "%02x".format(it) }.equals(meta.sha256, ignoreCase = true)
    }
}
