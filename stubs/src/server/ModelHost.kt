// Part of the stand-in server (see LocalServer): the model manifest and files under /models/.
package server

import com.sun.net.httpserver.HttpServer

object ModelHost {
    fun install(s: HttpServer) {}
}
