package com.galnebex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ModelFetcherTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun serve() = useModelHost()

    @Test
    fun downloadsChecksAndKeepsTheModel() {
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

    companion object {
        /**
         * The stand-in model host (stubs' ModelHost) on a port of its own: the shared port 18080
         * may be held by another test run on this machine, with other models or none.
         */
        private val host: String by lazy {
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
                server.ModelHost.install(this); start(); "http://127.0.0.1:${address.port}"
            }
        }
        fun useModelHost() { ModelFetcher.base = host }
    }
}
