package com.galnebex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ModelFetcherTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun downloadsChecksAndKeepsTheModel() {
        server.LocalServer.ensureStarted()
        val manifest = ModelFetcher.fetchManifest()
        assertNotNull("manifest from the stand-in host", manifest)
        val meta = ModelFetcher.readMeta(manifest, "colorize", "ddcolor_int8.onnx", "", 0)
        val served = File(server.ModelHost.dir, "ddcolor_int8.onnx")
        assertEquals(served.length(), meta.size)
        assertEquals(64, meta.sha256.length)

        // A file whose SHA-256 or size differs from the manifest's is refused and not kept.
        val badSha = ModelFetcher.ensure(ctx, "m.onnx", meta.copy(sha256 = "0".repeat(64)))
        assertNull(badSha.file); assertNotNull(badSha.error)
        val badSize = ModelFetcher.ensure(ctx, "m.onnx", meta.copy(size = meta.size + 1))
        assertNull(badSize.file); assertNotNull(badSize.error)
        assertFalse(File(ctx.filesDir, "models/m.onnx").exists())

        val progress = ArrayList<Float>()
        val ok = ModelFetcher.ensure(ctx, "m.onnx", meta) { progress += it }
        assertNull(ok.error)
        assertTrue(served.readBytes().contentEquals(ok.file!!.readBytes()))
        assertEquals(1f, progress.last())

        // Kept: a second ensure answers from the file without the server.
        val cached = ModelFetcher.ensure(ctx, "m.onnx", meta.copy(url = "http://127.0.0.1:1/none"))
        assertEquals(ok.file, cached.file)

        // No manifest entry: the caller's fallback, at the server's /models/ path.
        val fb = ModelFetcher.readMeta(manifest, "nope", "x.onnx", "ab", 7)
        assertEquals(ModelFetcher.Meta(ModelFetcher.base + "/models/x.onnx", "ab", 7), fb)
    }
}
