// Part of the stand-in server (see LocalServer): the model manifest and files under /models/.
// The files are the small models of stubs/models (made by its make_models.py; -Dmodels.dir
// points elsewhere); the manifest gives each engine's key its file, real size and SHA-256.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

object ModelHost {
    /** The model key each engine asks the manifest for, and the file it keeps locally. */
    private val KEYS = mapOf(
        "superres" to "superres_x2.onnx",
        "colorize" to "ddcolor_int8.onnx",
        "inpaint" to "lama_512_int8.onnx",
        "gfpgan" to "gfpgan_int8.onnx",
        "face_landmark" to "fan_landmark.onnx",
        "aesthetic" to "nima_aesthetic.onnx",
        "gcnet" to "gcnet.onnx",
        "text_sr" to "text_sr_x3.onnx",
        "uvdoc" to "uvdoc_grid.onnx",
        "docaligner" to "docaligner.onnx",
    )

    val dir: File get() = File(System.getProperty("models.dir") ?: "stubs/models").absoluteFile

    fun install(s: HttpServer) {
        s.createContext("/models/") { ex ->
            try {
                val name = ex.requestURI.path.removePrefix("/models/")
                if (name == "manifest.json") send(ex, 200, "application/json", manifest().toString().toByteArray())
                else {
                    val f = File(dir, name)
                    if (name.contains('/') || !f.isFile) send(ex, 404, "text/plain", "not found".toByteArray())
                    else send(ex, 200, "application/octet-stream", f.readBytes())
                }
            } finally { ex.close() }
        }
    }

    /** {"models": {key: {url, sha256, size}}} for each model file present. */
    fun manifest(): JSONObject {
        val models = JSONObject()
        for ((key, name) in KEYS) {
            val f = File(dir, name)
            if (!f.isFile) continue
            val bytes = f.readBytes()
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            models.put(key, JSONObject().put("url", "/models/$name").put("sha256", sha).put("size", bytes.size.toLong()))
        }
        return JSONObject().put("models", models)
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
