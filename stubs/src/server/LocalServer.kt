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
     * Starts the server once; a server already bound to the port (an earlier run) is used as it is
     * once it has held the port for two minutes.
     * One started in this JVM by another Robolectric sandbox (another class loader, with its own
     * AppApi state) is replaced, so that each sandbox's tests talk to their own.
     */
    @Synchronized fun ensureStarted() {
        val jvm = System.getProperties()
        if (server != null && jvm[JVM_KEY] === server) return
        (jvm[JVM_KEY] as? HttpServer)?.stop(0)
        // Another test run on this machine (another developer's JVM) may hold the port: wait up to two
        // minutes for it to end, so that this run's tests talk to their own server, then share it.
        val until = System.currentTimeMillis() + if (jvm[WAITED_KEY] == true) 0 else 120_000
        while (true) try {
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0)
            AppApi.install(s)
            ModelHost.install(s)
            s.start()
            server = s
            jvm[JVM_KEY] = s
            return
        } catch (_: BindException) { if (System.currentTimeMillis() >= until) { jvm[WAITED_KEY] = true; return }; Thread.sleep(250) }
    }
    private const val JVM_KEY = "server.LocalServer"
    /** Set once this JVM has waited: later calls try the port once and share it if it is still taken. */
    private const val WAITED_KEY = "server.LocalServer.waited"

    @JvmStatic fun main(args: Array<String>) { ensureStarted(); println("serving on http://127.0.0.1:$PORT") }
}
