// Stand-in for the app's backend, the server at R.string.pay_api_base (which can't be had here):
// a plain JDK HTTP server on this machine. AppApi answers the app's /api/ calls, ModelHost serves
// the model manifest and files under /models/.
package server

import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetSocketAddress

object LocalServer {
    /** The port that R.string.pay_api_base names. */
    const val PORT = 18080
    @Volatile private var server: HttpServer? = null

    /**
     * Starts the server once; a server already bound to the port (an earlier run) is used as it is.
     * One started in this JVM by another Robolectric sandbox (another class loader, with its own
     * AppApi state) is replaced, so that each sandbox's tests talk to their own.
     */
    @Synchronized fun ensureStarted() {
        val jvm = System.getProperties()
        if (server != null && jvm[JVM_KEY] === server) return
        (jvm[JVM_KEY] as? HttpServer)?.stop(0)
        try {
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0)
            AppApi.install(s)
            ModelHost.install(s)
            s.start()
            server = s
            jvm[JVM_KEY] = s
        } catch (_: BindException) { /* already serving */ }
    }
    private const val JVM_KEY = "server.LocalServer"

    @JvmStatic fun main(args: Array<String>) { ensureStarted(); println("serving on http://127.0.0.1:$PORT") }
}
