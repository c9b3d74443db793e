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

    /** Starts the server once; a server already bound to the port (an earlier run) is used as it is. */
    @Synchronized fun ensureStarted() {
        if (server != null) return
        try {
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0)
            AppApi.install(s)
            ModelHost.install(s)
            s.start()
            server = s
        } catch (_: BindException) { /* already serving */ }
    }

    @JvmStatic fun main(args: Array<String>) { ensureStarted(); println("serving on http://127.0.0.1:$PORT") }
}
